/*
 * Orders command infos by ascending version. Elements of any other type fail the cast.
 */
package gslb.command;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class VersionComparator<T> implements Comparator<T> {
    public final int compare(T a, T b) {
        return ComparisonsKt.compareValues(((CommandInfo)a).version, ((CommandInfo)b).version);
    }
}
