/*
 * Applies GSLB control commands carried in a header value for one host. The value is split into
 * "cmd,version,args" entries, which are sorted by version and checked against versions stored in
 * SharedPreferences. The entries that pass run on the executor. Code 5 is global and goes through
 * ResetDnListAction under a shared lock. The other codes act on the host and run only when the
 * service lists it as a white host. runningCommands allows one task per host at a time. A version
 * at or below the stored one is dropped, so a successfully applied version is not applied again.
 */
package gslb.command;

import android.content.SharedPreferences;
import android.net.Uri;

import com.heytap.httpdns.domainUnit.DomainUnitEntity;

import app.util.common.NetUtils;
import com.heytap.common.Logger;
import app.httpdns.common.time.TimeSource;

import app.httpdns.core.DnsContext;
import app.httpdns.core.EmptyActionDefault;
import app.httpdns.core.DnsUnionLogic;
import app.httpdns.core.HttpDnsService;
import app.httpdns.core.ResetDnListAction;
import app.httpdns.core.unit.DnsUnitStore;


import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class GslbCommandHandler {

    public static final Companion Companion = new Companion(null);

    public final Logger logger;
    public final ExecutorService executor;

    public final SharedPreferences prefs;
    /**
     * Serializes the global reset-DN-list action and the write of the global version across
     * executor tasks.
     */
    public final Object lock;

    /**
     * Maps a host to the header value whose task currently owns it. The entry lives from the
     * task's putIfAbsent until its finally block.
     */
    public final ConcurrentHashMap<String, String> runningCommands;

    @NotNull
    public final HttpDnsService httpDnsCore;
    public final DnsContext config;

    /**
     * Reads logger, executor and prefs from the service's dnsContext once, so the context has to
     * exist when the handler is built.
     */
    public GslbCommandHandler(@NotNull HttpDnsService httpDnsCore) {
        Intrinsics.checkParameterIsNotNull(httpDnsCore, "httpDnsCore");
        this.httpDnsCore = httpDnsCore;
        this.config = this.httpDnsCore.dnsContext;
        this.logger = config.logger;
        this.executor = config.executor;
        this.runningCommands = new ConcurrentHashMap();
        this.prefs = this.config.prefs;
        this.lock = new Object();
    }


    /**
     * Returns at once. The parsing and every command run later on the executor, and a second
     * header for a host that is still being handled is dropped.
     */
    public final void handleGslbCommand(@NotNull Uri url, @NotNull String headerValue) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(headerValue, "headerValue");
        final String host;
        String runningCommand;

        // A missing host becomes empty, and the check below then rejects the whole header.
        String rawHost = url.getHost();
        if (rawHost == null) {
            rawHost = "";
        }

        host = rawHost;
        Intrinsics.checkExpressionValueIsNotNull(host, "url.host ?: \"\"");
        // Empty parts are kept, for example "1,7;;3,8" gives three parts. A part with fewer than
        // two slices is ignored later.
        List originCommands = StringsKt.split(headerValue, new String[]{";"}, false, 0);
        if (!originCommands.isEmpty() && !(host.length() == 0)) {
            // This is only a fast path: it is not atomic with the claim, so two headers can both
            // pass it and the task repeats the test with putIfAbsent.
            if (this.runningCommands.containsKey(host)) {
                runningCommand = this.runningCommands.get(host);
                this.logger.e("Glsb Command Handler", host + " gslb cmd:" + runningCommand + " is running");
            } else {
                this.executor.execute(() -> {
                    // If another task already owns the host, this task does nothing and leaves
                    // that task's entry in place, because the finally block belongs to the skipped
                    // try.
                    String running = runningCommands.putIfAbsent(host, headerValue);
                    if (running == null || running.length() == 0) try {
                        String hostName = url.getHost();
                        if (hostName == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        Intrinsics.checkExpressionValueIsNotNull(hostName, "url.host!!");
                        // This per-host flag is written by codes 2 and 6 below, so it carries
                        // their effect into later headers.
                        boolean forceLocalDns = prefs.getBoolean("gslb_force_local_dns_" + hostName, false);

                        logger.e("Glsb Command Handler", "origin commands is " + originCommands);
                        logger.e("Glsb Command Handler", "forceLocalDns status: " + forceLocalDns + ", hostVersion:" + getHostVersion(hostName) + ", global version:" + getGlobalVersion());
                        // Watermarks start from the stored versions (0 if never saved) and rise as
                        // commands are accepted in this pass.
                        long hostCmdVersion = getHostVersion(hostName);
                        long globalCmdVersion = getGlobalVersion();
                        // Gates acceptance of codes 1, 3 and 4. Codes 2 and 6 flip it during the
                        // pass.
                        boolean useHttpDns = !forceLocalDns;
                        Intrinsics.checkParameterIsNotNull(hostName, "host");
                        List hostCommands = new ArrayList();
                        List globalCommands = new ArrayList();
                        List origins = new ArrayList();

                        for (String originCommand : (Iterable<String>) originCommands) {
                            // inlined Regex(",").split(originCommand, 0)
                            Intrinsics.checkNotNullParameter(",", "pattern");
                            Pattern nativePattern = Pattern.compile(",");
                            Intrinsics.checkNotNullExpressionValue(nativePattern, "Pattern.compile(pattern)");
                            Intrinsics.checkNotNullParameter(nativePattern, "nativePattern");
                            Intrinsics.checkNotNullParameter(originCommand, "input");
                            StringsKt.requireNonNegativeLimit(0);
                            // With no comma the whole part becomes the single slice.
                            Matcher m = nativePattern.matcher(originCommand);
                            List slices;
                            if (!m.find()) {
                                slices = CollectionsKt.listOf(originCommand.toString());
                            } else {
                                ArrayList matchList = new ArrayList(10);
                                int lastStart = 0;

                                do {
                                    matchList.add(originCommand.subSequence(lastStart, m.start()).toString());
                                    lastStart = m.end();
                                } while (m.find());

                                matchList.add(originCommand.subSequence(lastStart, originCommand.length()).toString());
                                slices = matchList;
                            }

                            // drop trailing empty parts
                            List split;
                            // Trailing empty slices are cut: "3,8,," becomes ["3","8"], and an
                            // empty part becomes an empty list.
                            trimmed: {
                                if (!slices.isEmpty()) {
                                    ListIterator iterator = slices.listIterator(slices.size());

                                    while (iterator.hasPrevious()) {
                                        String it = (String) iterator.previous();
                                        if (!(it.length() == 0)) {
                                            split = CollectionsKt.take(slices, iterator.nextIndex() + 1);
                                            break trimmed;
                                        }
                                    }
                                }

                                split = EmptyList.INSTANCE;
                            }

                            CommandInfo parsed;
                            // A slice that is not a number makes parseInt or parseLong throw. That
                            // ends the task, and the finally block below releases the host.
                            if (split.size() >= 2) {
                                // The first slice is the code and the second the version. The rest
                                // become args: "4,12,unitA" gives cmd 4, version 12, args [unitA].
                                int cmd = Integer.parseInt((String) split.get(0));
                                long version = Long.parseLong((String) split.get(1));
                                List args = CollectionsKt.toMutableList(split);
                                ArrayList argList = (ArrayList) args;
                                // Removing index 0 twice drops the code and then the version,
                                // because the list shifts after the first removal.
                                argList.remove(0);
                                argList.remove(0);
                                parsed = new CommandInfo(cmd, version, args);
                            } else {
                                parsed = null;
                            }

                            if (parsed != null) {
                                origins.add(parsed);
                            }
                        }

                        // Ascending and stable, so equal versions keep header order and each
                        // command comes after every lower-versioned one.
                        for (Iterator sorted = CollectionsKt.sortedWith(origins, new VersionComparator()).iterator(); sorted.hasNext();) {
                            CommandInfo commandInfo = (CommandInfo) sorted.next();
                            Intrinsics.checkParameterIsNotNull(commandInfo, "commandInfo");
                            int cmd = commandInfo.cmd;
                            long version = commandInfo.version;
                            List<String> args = commandInfo.args;
                            // Code 5 is checked against the global watermark and every other code
                            // against the host watermark. With a stored host version of 10 and the
                            // header "1,11;3,11;3,9", 3,9 is dropped, 1,11 raises the mark to 11,
                            // and 3,11 is dropped as equal. The mark rises before the switch, so a
                            // command the switch then skips still blocks others of the same
                            // version.
                            if (cmd == 5) {
                                if (version <= globalCmdVersion) {
                                    continue;
                                }
                                globalCmdVersion = version;
                            } else {
                                if (version <= hostCmdVersion) {
                                    continue;
                                }
                                hostCmdVersion = version;
                            }

                            CommandInfo accepted;
                            Collection target;
                            switch (cmd) {
                                case 1:
                                    if (useHttpDns) {
                                        accepted = new CommandInfo(cmd, version, args);
                                        target = hostCommands;
                                        break;
                                    }
                                    continue;
                                case 2:
                                    // Drops every host command accepted so far and stops 1, 3 and
                                    // 4 from being accepted until a later 6.
                                    hostCommands.clear();
                                    accepted = new CommandInfo(cmd, version, args);
                                    useHttpDns = false;
                                    target = hostCommands;
                                    break;
                                case 3:
                                    if (useHttpDns) {
                                        // Since versions ascend, this clears every earlier code 3
                                        // entry and only the newest remains.
                                        CollectionsKt.removeAll(hostCommands, new ResetIpListFilter(cmd, version));
                                        accepted = new CommandInfo(cmd, version, args);
                                        target = hostCommands;
                                        break;
                                    }
                                    continue;
                                case 4:
                                    if (useHttpDns) {
                                        // Likewise only the newest code 4 entry survives.
                                        CollectionsKt.removeAll(hostCommands, new DirectDnUnitSetFilter(cmd, version));
                                        accepted = new CommandInfo(cmd, version, args);
                                        target = hostCommands;
                                        break;
                                    }
                                    continue;
                                case 5:
                                    // Likewise only the newest code 5 entry survives.
                                    CollectionsKt.removeAll(globalCommands, new ResetDnListFilter(cmd, version));
                                    accepted = new CommandInfo(cmd, version, args);
                                    target = globalCommands;
                                    break;
                                case 6:
                                    accepted = new CommandInfo(cmd, version, args);
                                    // Code 6 is queued itself so that it clears the stored
                                    // force-local flag, and it reopens acceptance for later
                                    // commands in this pass.
                                    useHttpDns = true;
                                    target = hostCommands;
                                    break;
                                default:
                                    continue;
                            }

                            target.add(accepted);
                        }

                        // Only code 5 is ever put in globalCommands.
                        Iterable availableGlobal = CollectionsKt.toList(globalCommands);
                        logger.e("Glsb Command Handler", "available global commands is " + availableGlobal);
                        for (CommandInfo info : (Iterable<CommandInfo>) availableGlobal) {
                            Logger it = this.logger;
                            StringBuilder builder = new StringBuilder("execute Global Command:");
                            int cmd = info.cmd;
                            String originString;
                            // Names are used only for the log line. An unknown code is printed as
                            // its number.
                            switch (cmd) {
                                case 1:
                                    originString = "CMD_RESET_DN_UNIT_SET_1";
                                    break;
                                case 2:
                                    originString = "CMD_FORCE_LOCAL_DNS_2";
                                    break;
                                case 3:
                                    originString = "CMD_RESET_IP_LIST_3";
                                    break;
                                case 4:
                                    originString = "CMD_DIRECT_DN_UNIT_SET_4";
                                    break;
                                case 5:
                                    originString = "CMD_RESET_DN_LIST_5";
                                    break;
                                case 6:
                                    originString = "CMD_RESUME_HTTP_DNS_6";
                                    break;
                                default:
                                    originString = String.valueOf(cmd);
                                    break;
                            }

                            it.e("Glsb Command Handler", builder.append(originString).append(" info:").append(info).toString());

                            synchronized (this.lock) {
                                if (info.cmd == 5) {
                                    // The global version is saved only when the action reports
                                    // success. Otherwise the stored version stays, and the same
                                    // version is accepted again in a later header.
                                    if (new ResetDnListAction(this.httpDnsCore, true).invoke()) {
                                        SharedPreferences globalPrefs = this.prefs;
                                        long version = info.version;
                                        Intrinsics.checkParameterIsNotNull(globalPrefs, "$this$globalVersion");
                                        globalPrefs.edit().putLong("gslb_cmd_ver_global", version).apply();
                                    }
                                }
                            }
                        }

                        // Host commands run in acceptance order, that is ascending version.
                        Iterable availableHost = CollectionsKt.toList(hostCommands);
                        logger.e("Glsb Command Handler", "available host commands is " + availableHost);
                        for (CommandInfo info : (Iterable<CommandInfo>) availableHost) {
                            // The white-list check is made per command. A host that is not listed
                            // keeps its stored host version.
                            if (!this.httpDnsCore.isWhiteHost(hostName)) {
                                this.logger.e("Glsb Command Handler", "ignore host cmd by not in the white list");
                                continue;
                            }

                            Logger it = this.logger;
                            StringBuilder builder = new StringBuilder("will execute host cmd:");
                            int cmd = info.cmd;
                            String originString;
                            switch (cmd) {
                                case 1:
                                    originString = "CMD_RESET_DN_UNIT_SET_1";
                                    break;
                                case 2:
                                    originString = "CMD_FORCE_LOCAL_DNS_2";
                                    break;
                                case 3:
                                    originString = "CMD_RESET_IP_LIST_3";
                                    break;
                                case 4:
                                    originString = "CMD_DIRECT_DN_UNIT_SET_4";
                                    break;
                                case 5:
                                    originString = "CMD_RESET_DN_LIST_5";
                                    break;
                                case 6:
                                    originString = "CMD_RESUME_HTTP_DNS_6";
                                    break;
                                default:
                                    originString = String.valueOf(cmd);
                                    break;
                            }

                            it.e("Glsb Command Handler", builder.append(originString).append(" info:").append(info).toString());

                            // Each case that fails uses continue and so skips saveHostVersion
                            // below.
                            switch (info.cmd) {
                                case 1: {
                                    DnsUnionLogic unionLogic = this.httpDnsCore.gslbDnsLogic;
                                    // A missing gslbDnsLogic counts as failure. Code 1 refreshes
                                    // with a true fourth argument, code 3 with false.
                                    if (unionLogic != null ? !unionLogic.refreshHost(hostName, false, true, true, EmptyActionDefault.INSTANCE) : true) {
                                        continue;
                                    }
                                    break;
                                }
                                case 2:
                                    // Read at 174 by the next header for this host, where it turns
                                    // off acceptance of 1, 3 and 4.
                                    this.prefs.edit().putBoolean("gslb_force_local_dns_" + hostName, true).apply();
                                    break;
                                case 3: {
                                    DnsUnionLogic unionLogic = this.httpDnsCore.gslbDnsLogic;
                                    if (unionLogic != null ? !unionLogic.refreshHost(hostName, false, true, false, EmptyActionDefault.INSTANCE) : true) {
                                        continue;
                                    }
                                    break;
                                }
                                case 4: {
                                    List<String> args = info.args;
                                    // Needs at least three args. Only the first, the DN unit set,
                                    // is used below.
                                    if (NetUtils.INSTANCE.intOrZero(args != null ? Integer.valueOf(args.size()) : null) < 3) {
                                        continue;
                                    }

                                    HttpDnsService core = this.httpDnsCore;
                                    List<String> dnArgs = info.args;
                                    if (dnArgs == null) {
                                        Intrinsics.throwNpe();
                                        throw null;
                                    }

                                    String dnUnitSet = NetUtils.INSTANCE.nullToEmpty(dnArgs.get(0));
                                    // One hour (3,600,000 ms) ahead. Here it and type only feed
                                    // the log line.
                                    long expiredTime = TimeSource.now() + 3600000L;
                                    String type = String.valueOf(1);
                                    Intrinsics.checkParameterIsNotNull(hostName, "host");
                                    Intrinsics.checkParameterIsNotNull(dnUnitSet, "dnUnitSet");
                                    Intrinsics.checkParameterIsNotNull(type, "type");
                                    DnsUnionLogic unionLogic = core.gslbDnsLogic;
                                    boolean dnListModified;
                                    if (unionLogic != null) {
                                        DnsUnitStore store = unionLogic.getDnsUnitStore();
                                        // An empty host or unit set saves nothing, so there is no
                                        // refresh and the command counts as failed.
                                        if (!(hostName.length() == 0) && !(dnUnitSet.length() == 0)) {
                                            Logger storeLogger = store.getLogger();
                                            String tag = DnsUnitStore.TAG;
                                            StringBuilder saveMessage = new StringBuilder();
                                            saveMessage.append("directSave. host:");
                                            saveMessage.append(hostName);
                                            saveMessage.append(", dnUnitSet:");
                                            saveMessage.append(dnUnitSet);
                                            saveMessage.append(',');
                                            saveMessage.append(" expiredTime:").append(expiredTime).append(",type:");
                                            storeLogger.i(tag, saveMessage.append(type).append(" , sync:").append(true).toString());
                                            // The entry's aug and adg are filled from the store
                                            // before it is cached. It goes into memory as a
                                            // one-element list under cacheKey(host) and is then
                                            // written to the database.
                                            DomainUnitEntity entity = new DomainUnitEntity(dnUnitSet, 0L, hostName, null, null, 0L);
                                            String key = store.cacheKey(hostName);
                                            entity.setAug(store.getDnsConfig().aug());
                                            entity.setAdg(store.getDeviceResource().deviceInfo.adg());
                                            store.cache().memCache().put(key, CollectionsKt.listOf(entity));
                                            store.getDatabaseHelper().saveDnUnitSet(entity);
                                            dnListModified = true;
                                        } else {
                                            dnListModified = false;
                                        }
                                    } else {
                                        dnListModified = false;
                                    }

                                    boolean refreshed;
                                    DnsUnionLogic refreshLogic;
                                    // The refresh runs only after a successful save, and its
                                    // result decides whether the version is stored.
                                    if (dnListModified && (refreshLogic = core.gslbDnsLogic) != null) {
                                        refreshed = refreshLogic.refreshHost(hostName, false, true, false, EmptyActionDefault.INSTANCE);
                                    } else {
                                        refreshed = false;
                                    }

                                    if (!refreshed) {
                                        continue;
                                    }
                                    break;
                                }
                                case 6:
                                    // Clears the per-host flag, so the next header accepts codes
                                    // 1, 3 and 4 again.
                                    this.prefs.edit().putBoolean("gslb_force_local_dns_" + hostName, false).apply();
                                    break;
                                default:
                                    continue;
                            }

                            // Stored after each command that succeeds. If 1,11 succeeds and 3,12
                            // then fails, 11 stays stored and 3,12 can be accepted by a later
                            // header.
                            this.saveHostVersion(this.prefs, hostName, info.version);
                        }
                    } finally {
                        // Releases the claim on the host, also when a command throws, so later
                        // headers for the host still run.
                        this.runningCommands.remove(host);
                    }

                });
            }
        } else {
            this.logger.e("Glsb Command Handler", "gslb headerValue or host is null or empty ");
        }

    }

    /**
     * Returns 0 when nothing is stored, so any positive code 5 version is accepted.
     */
    public final long getGlobalVersion() {
        return this.prefs.getLong("gslb_cmd_ver_global", 0L);
    }

    /**
     * Writes to the preferences passed in, not necessarily this.prefs. apply updates memory at
     * once and writes to disk asynchronously.
     */
    public final void saveHostVersion(@NotNull SharedPreferences $this$hostVersion, @NotNull String host, long hostCmdVersion) {
        Intrinsics.checkParameterIsNotNull($this$hostVersion, "$this$hostVersion");
        Intrinsics.checkParameterIsNotNull(host, "host");
        $this$hostVersion.edit().putLong("gslb_cmd_ver_host_" + host, hostCmdVersion).apply();
    }


    /**
     * Returns 0 for a host with no saved version.
     */
    public final long getHostVersion(@NotNull String host) {
        Intrinsics.checkParameterIsNotNull(host, "host");
        return this.prefs.getLong("gslb_cmd_ver_host_" + host, 0L);
    }

    /**
     * Has no members.
     */
    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
        }
    }
}
