/*
 * Holds one parsed command from the header: code, version and the remaining comma-separated slices
 * as args. It is compared by value, so lists of it can be searched and logged.
 */
package gslb.command;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommandInfo {

    public final int cmd;

    public final long version;

    @Nullable
    public final List<String> args;

    public CommandInfo(int cmd, long version, @Nullable List<String> args) {
        this.cmd = cmd;
        this.version = version;
        this.args = args;
    }

    /**
     * Two infos are equal when code, version and args all match. A null args equals only another
     * null args.
     */
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof CommandInfo) {
            CommandInfo it = (CommandInfo)other;
            if (this.cmd == it.cmd) {
                if (this.version == it.version) {
                    return Intrinsics.areEqual(this.args, it.args);
                }
            }
        }

        return false;
    }

    /**
     * Folds the long version into an int by xoring its two halves, then mixes the fields with 31.
     * A null args adds 0.
     */
    public int hashCode() {
        int result = this.cmd * 31;
        long _version = this.version;
        result = (result + (int)(_version ^ _version >>> 32)) * 31;
        List _args = this.args;
        return result + (_args != null ? _args.hashCode() : 0);
    }
    @NotNull
    public String toString() {
        return "CommandInfo(cmd=" + this.cmd + ", version=" + this.version + ", args=" + this.args + ")";
    }
}
