/*
 * Predicate passed to removeAll on the pending host command list. It matches entries with the
 * constructor's code and a version at or below its version.
 */
package gslb.command;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DirectDnUnitSetFilter extends Lambda<Boolean> implements Function1<CommandInfo, Boolean> {

    public final int cmd;

    public final long version;

    /**
     * The handler sorts by ascending version, so every earlier entry with the same code matches.
     */
    public Boolean invoke(CommandInfo info) {
        Intrinsics.checkParameterIsNotNull(info, "it");
        return info.cmd == this.cmd && info.version <= this.version;
    }

    public DirectDnUnitSetFilter(int cmd, long version) {
        super(1);
        this.cmd = cmd;
        this.version = version;
    }
}
