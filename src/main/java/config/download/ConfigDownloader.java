/*
 * Compares a list of cloud configuration items with the versions stored locally, then downloads,
 * deletes or reports each item through the state listener. downloadConfigs reads each item's
 * requested version from b(). A positive value newer than the stored one leads to a network check,
 * a DownloadTask and then a file, database or plugin unpack chosen by the type in f(). A value of
 * -1 removes the local copy, while -2 and 0 report an invalid or cloud-disabled code. Problems
 * reach the listener as onConfigError calls with negative status codes, and checkResponseMatch and
 * onCheckUpdateFailed report problems with a check-update response as -11 and -101.
 */
package config.download;

import android.content.Context;

import com.heytap.nearx.cloudconfig.bean.m;

import sdk.common.ext.io.file.ConfigFiles;
import sdk.core.cloud.config.ConfigEnvironment.NetworkState;
import area.host.api.AreaHost;
import sdk.core.cloud.config.api.StateListener;
import sdk.core.cloud.config.download.task.DatabaseUnpackTask;
import sdk.core.cloud.config.download.task.DownloadResult;
import sdk.core.cloud.config.download.task.DownloadTask;
import sdk.core.cloud.config.download.task.FileUnpackTask;
import sdk.core.cloud.config.download.task.PluginUnpackTask;
import sdk.core.cloud.config.retry.IRetryPolicy;
import sdk.core.cloud.config.stat.TaskStat;
import sdk.core.cloud.net.HttpClient;
import common.log.Logger;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;

/**
 * Holds its collaborators in final public fields that are set once in the constructor; no method
 * replaces them.
 */
public final class ConfigDownloader {
    public final HttpClient httpClient;
    public final AreaHost areaHost;
    /**
     * Gives the retry count, cast to int, to each DownloadTask, and records the time of a failed
     * update check.
     */
    public final IRetryPolicy iRetryPolicy;
    public final CheckUpdateRequest checkUpdateRequest;
    /**
     * Passed unchanged to every DownloadTask.
     */
    public final String signatureKey;
    /**
     * Creates the per-item TaskStat and receives the statistics event recorded after each download
     * attempt.
     */
    public final ILogic iLogic;

    // 记录下载的 config
    public final CopyOnWriteArrayList<String> downloadingConfigs = new CopyOnWriteArrayList<>();

    // 下载锁
    public final byte[] downloadLock = new byte[0];

    public final CopyOnWriteArraySet<String> configCodes = new CopyOnWriteArraySet<>();

    // 下载结果标记
    public final CopyOnWriteArrayList<Integer> resultFlags = new CopyOnWriteArrayList<>();

    /**
     * Local store: it gives stored versions and removes configs, and it is handed to every
     * download and unpack task.
     */
    public final DirConfig dirConfig;

    /**
     * log() writes at debug level; reportDisabledByCloud and reportInvalidCode also write their
     * message at info level under "DataSource".
     */
    public final Logger logger;

    /**
     * Receives onDownloadStart, onDeleteStart and every onConfigError sent by this class.
     */
    public final StateListener stateListener;

    /**
     * Only assigns fields; nothing is read or started until a method is called.
     */
    public ConfigDownloader(
            @NotNull DirConfig dirConfig,
            @NotNull Logger logger,
            @NotNull StateListener stateListener,
            @NotNull HttpClient httpClient,
            @NotNull AreaHost areaHost,
            @NotNull IRetryPolicy iRetryPolicy,
            @NotNull CheckUpdateRequest checkUpdateRequest,
            @NotNull String signatureKey,
            @NotNull ILogic iLogic) {
        this.dirConfig = dirConfig;
        this.logger = logger;
        this.stateListener = stateListener;
        this.httpClient = httpClient;
        this.areaHost = areaHost;
        this.iRetryPolicy = iRetryPolicy;
        this.checkUpdateRequest = checkUpdateRequest;
        this.signatureKey = signatureKey;
        this.iLogic = iLogic;
    }

    /**
     * Returns false only when an item went through the download branch and then failed the Wi-Fi
     * check, threw, or left its TaskStat unsuccessful. Duplicate, deleted and reported items do
     * not lower the result, so an empty list returns true. Items are handled one after another,
     * and a null code, or a null type where one is required, throws NullPointerException and skips
     * the remaining items.
     */
    public final boolean downloadConfigs(Context context, List<m> configItems) {
        boolean allDownloaded = true;
        for (m configItem : configItems) {
            Integer version = configItem.b();
            // A missing version counts as 0, which leads to the cloud-disabled report below and
            // not to a download.
            int requestVersion = version != null ? version : 0;
            String configCode = configItem.a();
            if (configCode == null) {
                throw new NullPointerException();
            }
            // The stored version defaults to 0, so any positive request for a code that was never
            // stored is newer and is downloaded.
            int localVersion = getLocalVersion(configCode);
            if (requestVersion > 0) {
                // Example: stored 5 and requested 5 gives -5; stored 6 and requested 5 gives -8
                // for type 3 and -5 otherwise; stored 4 and requested 5 starts a download.
                if (localVersion == requestVersion) {
                    reportDuplicate(configItem);
                } else if (localVersion > requestVersion) {
                    // 本地版本大于请求版本

                    Integer configType = configItem.f();
                    if (configType != null && configType == 3) {
                        // The -8 message carries the stored version here, not the requested one.
                        reportDisabledAfterDelete(configItem, localVersion);
                    } else {
                        reportDuplicate(configItem);
                    }

                } else {
                    // Every log line for this item uses the tag "Down[code]".
                    log("start download ConfigItem: " + configItem, "Down[" + configItem.a() + ']');

                    // 回调 开始下载
                    StateListener listener = stateListener;
                    Integer startType = configItem.f();
                    if (startType == null) {
                        throw new NullPointerException();
                    }
                    String startCode = configItem.a();
                    if (startCode == null) {
                        throw new NullPointerException();
                    }
                    // The start callback fires before the network check, so a listener can see a
                    // start followed by a -12 error with no download in between.
                    listener.onDownloadStart(startType, startCode, requestVersion);
                    // Only the add runs under downloadLock; the list is already a copy-on-write
                    // list.
                    synchronized (downloadLock) {
                        String lockedCode = configItem.a();
                        if (lockedCode == null) {
                            throw new NullPointerException();
                        }
                        downloadingConfigs.add(lockedCode);
                    }
                    // 获取网络状态
                    String networkType = NetworkState.Companion.networkType(context);
                    boolean downloadSuccess = true;

                    // One TaskStat follows this item through download and unpack; its status code,
                    // message and success flag drive the failure callback and the event recorded
                    // below.
                    TaskStat taskReporter = iLogic.createTaskStat(configItem);

                    // g() equal to 1 means Wi-Fi only; null or any other value allows any network.
                    log("检查网络状态: 当前为「" + (configItem.g() == null || configItem.g() != 1 ? "有网络均可下载" : "仅Wifi下载") + '」', "Down[" + configItem.a() + ']');
                    // 判断当前是否允许下载 若为WIFI 则只在WiFi下载
                    if (configItem.g() != null && configItem.g() == 1
                            && (configItem.g() == null || configItem.g() != 1 || !"WIFI".equals(networkType))) {
                        // Flag 1 records a Wi-Fi mismatch; the same flag is added later when a
                        // Wi-Fi-only item fails while on Wi-Fi.
                        resultFlags.add(1);
                        // -12 marks the network mismatch; this path skips the download, the
                        // failure block and the statistics event.
                        taskReporter.statusCode = -12;
                        StateListener mismatchListener = stateListener;
                        Integer mismatchType = configItem.f();
                        if (mismatchType == null) {
                            throw new NullPointerException();
                        }
                        String mismatchCode = configItem.a();
                        if (mismatchCode == null) {
                            throw new NullPointerException();
                        }
                        int statusCode = taskReporter.statusCode;
                        String msg = "当前设备网络类型 [" + networkType + "] 与下载配置项：" + configItem.a() + " 设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络...";
                        mismatchListener.onConfigError(mismatchType, mismatchCode, statusCode, new IllegalStateException(msg));
                        downloadSuccess = false;
                    // 开始 下载 + 校验 + 解压
                    // 返回下载数据
                    } else {
                        try {
                            try {
                                // Download, signature check and retries run inside the lazily
                                // obtained processor; any Throwable it throws is caught below, so
                                // the loop goes on.
                                DownloadResult downloadResult = new DownloadTask(dirConfig, httpClient, taskReporter, configItem, signatureKey, (int) iRetryPolicy.retryTime()).processor.getValue().process();
                                if (downloadResult.success) {
                                    log("配置项 ["+ (downloadResult.configFile == null ? null : downloadResult.configFile.code) +"]下载校验成功，文件目录为: " + downloadResult.dirPath, "Down[" + configItem.a() + ']');
                                    Integer configType = configItem.f();
                                    // Type 2 unpacks into the file directory, 1 into the database
                                    // and 3 into the plugin directory; a null or any other type
                                    // only logs, and no unpack task runs.
                                    if (configType == null || configType != 2) {
                                        if (configType != null && configType == 1) {
                                            log("解压配置项["+ (downloadResult.configFile == null ? null : downloadResult.configFile.code) +"] 并存放至 数据库", "Down[" + configItem.a() + ']');
                                            new DatabaseUnpackTask(dirConfig, downloadResult, taskReporter).processor.getValue().process();
                                        } else if (configType != null && configType == 3) {
                                            log("解压配置项[" + (downloadResult.configFile == null ? null : downloadResult.configFile.code) + "] 存放至插件包目录", "Down[" + configItem.a() + ']');
                                            new PluginUnpackTask(dirConfig, downloadResult, taskReporter).processor.getValue().process();
                                        } else {
                                            String msg = "未知的配置项"+(downloadResult.configFile != null ? downloadResult.configFile.code : null)+"]，解压失败";
                                            log(msg, "Down[" + configItem.a() + ']');
                                        }
                                    } else {
                                        log("解压配置项["+ (downloadResult.configFile == null ? null : downloadResult.configFile.code) +"] 并存放至文件目录", "Down[" + configItem.a() + ']');
                                        new FileUnpackTask(dirConfig, downloadResult, taskReporter).processor.getValue().process();
                                    }
                                } else {
                                    // A failed result is only logged here; the failure callback
                                    // below depends on taskReporter.isSuccess(), not on this flag.
                                    String msg = "配置项 ["+ (downloadResult.configFile == null ? null : downloadResult.configFile.code) +"] 下载失败...";
                                    log(msg, "Down[" + configItem.a() + ']');
                                }
                            } catch (Throwable e) {
                                // Exceptions from download or unpack are passed to the TaskStat
                                // and mark this item failed.
                                taskReporter.onException(e);
                                downloadSuccess = false;
                            }
                        } finally {
                            // Runs whether the download ended normally or through the catch above.
                            if (!taskReporter.isSuccess()) {
                                // 回调 下载失败
                                StateListener failureListener = stateListener;
                                Integer failureType = configItem.f();
                                if (failureType == null) {
                                    throw new NullPointerException();
                                }
                                String failureCode = configItem.a();
                                if (failureCode == null) {
                                    throw new NullPointerException();
                                }
                                // The status and message come from the TaskStat, so they show
                                // whatever the tasks or onException recorded.
                                int statusCode = taskReporter.statusCode;
                                String msg = "下载失败异常配置项："+configItem.a()+", 错误信息 ：message-> "+taskReporter.message;
                                failureListener.onConfigError(failureType, failureCode, statusCode, new IllegalStateException(msg));
                                // The network type is read again because it may have changed
                                // during the download.
                                String currentNetwork = NetworkState.Companion.networkType(context);
                                String logCode = configItem.a();
                                if (logCode == null) {
                                    throw new NullPointerException();
                                }
                                String msg_2 = "cloudConfig:["+logCode+"].... 下载失败了,当前网络状态："+currentNetwork;
                                log(msg_2, "Down[" + configItem.a() + ']');
                                // Flag 0 marks a failure with an unknown network; a Wi-Fi-only
                                // item that fails on Wi-Fi adds 1; a failure on any other network
                                // adds nothing.
                                if ("UNKNOWN".equals(currentNetwork)) {
                                    resultFlags.add(0);
                                }
                                if ("WIFI".equals(currentNetwork)) {
                                    Integer net = configItem.g();
                                    if (net != null && net == 1) {
                                        resultFlags.add(1);
                                    }
                                }
                            }
                            // The statistics event is recorded on success and on failure, but only
                            // when toMap returns a map.
                            Map<String, String> map = taskReporter.toMap(context);
                            if (map != null) {
                                iLogic.recordEvent(context, "10010", "10011", map);
                            }
                        }
                        // Combines the caught-exception flag with the TaskStat result, so a
                        // download that returned without throwing can still count as failed.
                        downloadSuccess = downloadSuccess && taskReporter.isSuccess();
                    }
                    // Only download attempts reach this line, so reports and deletions never
                    // change the result.
                    allDownloaded = allDownloaded && downloadSuccess;
                }
            } else if (requestVersion == -1) {
                Integer deleteType = configItem.f();
                // For type 3 a removal request is only reported as -8 with the stored version;
                // nothing is deleted here.
                if (deleteType != null && deleteType == 3) {
                    reportDisabledAfterDelete(configItem, localVersion);
                } else {
                    // 删除无效模块
                    String moduleCode = configItem.a();
                    if (moduleCode == null) {
                        throw new NullPointerException();
                    }

                    // 本地文件路径
                    int currentVersion = getLocalVersion(moduleCode);
                    Integer pathType = configItem.f();
                    if (pathType == null) {
                        throw new NullPointerException();
                    }
                    String configPath = ConfigFiles.configFilePath(dirConfig, moduleCode, currentVersion, pathType, null);
                    File configFile = new File(configPath);
                    // Only an existing file is removed and announced through onDeleteStart with -1
                    // as the version; a missing file is reported as -8 with -1 in its message.
                    if (configFile.exists()) {
                        Integer removeType = configItem.f();
                        if (removeType == null) {
                            throw new NullPointerException();
                        }
                        dirConfig.removeConfig(moduleCode, removeType, configFile);
                        log("start delete local ConfigItem: " + configFile, "Clean");
                        // 回调 删除开始
                        StateListener deleteListener = stateListener;
                        Integer deletingType = configItem.f();
                        if (deletingType == null) {
                            throw new NullPointerException();
                        }
                        String deletingCode = configItem.a();
                        if (deletingCode == null) {
                            throw new NullPointerException();
                        }
                        deleteListener.onDeleteStart(deletingType, deletingCode, requestVersion, configFile.getPath());
                    } else {
                        log("unavailable module was found " + moduleCode, "Clean");
                        reportDisabledAfterDelete(configItem, requestVersion);
                    }
                }
            } else if (requestVersion == -2) {
                String invalidCode = configItem.a();
                if (invalidCode == null) {
                    throw new NullPointerException();
                }
                // -2 marks an unknown product or code; the item's type may be null here and is
                // sent as 0.
                reportInvalidCode(invalidCode, configItem.f());
            } else if (requestVersion == 0) {
                // 0, including a missing version, is reported as disabled (-3); any other negative
                // value gets no callback and leaves the result unchanged.
                reportDisabledByCloud(configItem);
            }
        }
        return allDownloaded;
    }

    /**
     * Sends status -5 for an item whose requested version is not newer than the stored one; a null
     * type throws here, unlike in reportDisabledByCloud.
     */
    public final void reportDuplicate(m configItem) {
        StateListener listener = stateListener;
        Integer configType = configItem.f();
        if (configType == null) {
            throw new NullPointerException();
        }
        String configCode = configItem.a();
        if (configCode == null) {
            throw new NullPointerException();
        }
        String msg = "配置项已存在。";
        listener.onConfigError(configType, configCode, -5, new IllegalArgumentException(msg));
    }


    /**
     * Status -8. The version argument is only shown in the message and may be either the local or the
     * requested version, depending on the caller.
     */
    public final void reportDisabledAfterDelete(m configItem, int version) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("后台已删除停用配置，配置项code [");
        String configCode = configItem.a();
        if (configCode == null) {
            throw new NullPointerException();
        }
        stringBuilder.append(configCode);
        stringBuilder.append("]，配置项Version [");
        stringBuilder.append(version);
        stringBuilder.append("]，请检查对应配置项是否正确！！");
        String msg = stringBuilder.toString();
        StateListener listener = stateListener;
        Integer configType = configItem.f();
        if (configType == null) {
            throw new NullPointerException();
        }
        String configCode2 = configItem.a();
        if (configCode2 == null) {
            throw new NullPointerException();
        }
        int configStatus = -8;
        listener.onConfigError(configType, configCode2, configStatus, new IllegalArgumentException(msg));
    }


    /**
     * Logs at info level, then sends status -3; a null type is sent as 0, while a null code throws
     * before anything is logged.
     */
    private final void reportDisabledByCloud(m configItem) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("后台已停用配置，配置项code [");
        String configCode = configItem.a();
        if (configCode == null) {
            throw new NullPointerException();
        }
        stringBuilder.append(configCode);
        stringBuilder.append("]，请检查对应配置项是否正确！！");
        String msg = stringBuilder.toString();
        logger.info("DataSource", msg);
        StateListener listener = stateListener;
        Integer configType = configItem.f();
        int type = configType != null ? configType : 0;
        String configCode2 = configItem.a();
        if (configCode2 == null) {
            throw new NullPointerException();
        }
        int configStatus = -3;
        listener.onConfigError(type, configCode2, configStatus, new IllegalArgumentException(msg));
    }

    /**
     * Falls back to 0 when dirConfig has no version for the code, so an unknown code reads as
     * version 0.
     */
    public final int getLocalVersion(@NotNull String configCode) {
        return dirConfig.configVersion(configCode, 0);
    }

    /** Drops the stored versions of these codes, so the next check fetches them again. */
    public final void clearConfigVersion(List<String> configCodes) {
        for (String code : configCodes) dirConfig.clearConfigVersion(code);
    }

    /**
     * configType is passed as the listener's type argument, with null becoming
     * 0. The status sent is always -2.
     */
    public final void reportInvalidCode(String configCode, Integer configType) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("非法的产品id ");
        stringBuilder.append("或 配置项code ");
        stringBuilder.append("[");
        stringBuilder.append(configCode);
        stringBuilder.append("]，请检查配置后台对应配置项是否正确！！");
        String msg = stringBuilder.toString();
        logger.info("DataSource", msg);
        StateListener listener = stateListener;

        int type;
        type = configType != null ? configType : 0;
        // The code is checked only after the message is built and logged, so a null code still
        // writes a log line before throwing.
        if (configCode == null) {
            throw new NullPointerException();
        }
        listener.onConfigError(type, configCode, -2, new IllegalArgumentException(msg));
    }

    /**
     * Records the current time in milliseconds, as a decimal string, once per call, then sends
     * -101 with type 0 for every requested code; an empty list still records the time.
     */
    public final void onCheckUpdateFailed(List<com.heytap.nearx.cloudconfig.bean.a> configs) {
        iRetryPolicy.recordFailureTime(String.valueOf(System.currentTimeMillis()));
        // for循环 来 通知所有 configCode 失败
        for (com.heytap.nearx.cloudconfig.bean.a checkConfig : configs) {
            StateListener listener = stateListener;
            String configCode = checkConfig.a();
            if (configCode == null) {
                throw new NullPointerException();
            }
            int configStatus = -101;
            String msg = "配置项 ：" + checkConfig.a() + " 请求检查更新出错.....";
            listener.onConfigError(0, configCode, configStatus, new IllegalStateException(msg));
        }
    }

    /**
     * Returns true when every requested code appears among the response item codes, or when the
     * response list is null or empty, in which case nothing is compared. Codes found only in the
     * response are ignored. At the first missing code it sends -11 with type 0 and returns false
     * without checking the rest; for example, request [A, B] against response [A, C] reports B and
     * returns false.
     */
    public final boolean checkResponseMatch(List<com.heytap.nearx.cloudconfig.bean.a> checkRequest, com.heytap.nearx.cloudconfig.bean.c_2 response) {
        CopyOnWriteArrayList list = new CopyOnWriteArrayList();
        Collection collection = response.b();
        // 1 flags a null or empty response list, which skips both loops.
        int empty = (collection == null || collection.isEmpty()) ? 1 : 0;
        if (empty == 0) {
            for (m configItem : response.b()) {
                String configCode2 = configItem.a();
                if (configCode2 == null) {
                    throw new NullPointerException();
                }
                list.add(configCode2);
            }
            // 检测两条集合内容是否一致
            for (com.heytap.nearx.cloudconfig.bean.a checkConfig : checkRequest) {
                // A null request code is never found in the list, so it reaches the null check
                // below and throws.
                if (!list.contains(checkConfig.a())) {
                    StateListener listener = stateListener;
                    String configCode = checkConfig.a();
                    if (configCode == null) {
                        throw new NullPointerException();
                    }
                    int configStatus = -11;
                    StringBuilder sb = new StringBuilder();
                    sb.append("response config_code:");
                    sb.append(list);
                    sb.append(" no match request config_code:");
                    sb.append(checkConfig.a());
                    sb.append(", response data:");
                    sb.append(response.b());
                    String msg = sb.toString();
                    listener.onConfigError(0, configCode, configStatus, new IllegalStateException(msg));
                    return false;
                }
            }
        }
        return true;
    }

    public final void log(@NotNull Object message, String tag) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        logger.debug(tag, String.valueOf(message));
    }

}
