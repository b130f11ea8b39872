/*
 * Serves voice files from local storage under the configured store path. For each id it looks at
 * the cache file before the recorded voice file. Construction queues a disk-IO sweep that deletes
 * entries older than the configured expiry from both directories. Copies and deletions also run on
 * the disk-IO executor, so they finish after the call returns.
 */
package rtc.optional.voice;

import com.bytedance.ttgame.framework.module.network.AppExecutors;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class LocalVoiceRepository implements VoiceDataSource {

    private String storePath;
    private AppExecutors executors;

    public LocalVoiceRepository(VoiceMessageConfig config,AppExecutors appExecutors) {
        this.storePath = config.getVoiceStorePath();
        executors = appExecutors;
        cleanExpired(config.getExpireTime(),config.getUnit());
    }

    /**
     * True if either the cache file or the voice file exists as a regular file. A directory at
     * either path does not count.
     */
    @Override
    public boolean isCached(String voiceId) {
        File cacheFile = VoiceFileUtils.getCacheFile(storePath, voiceId);
        boolean isExist = cacheFile.exists() && cacheFile.isFile();
        if (isExist) {
            return true;
        }
        File source = VoiceFileUtils.getVoiceFile(storePath, voiceId);
        isExist = source.exists() && source.isFile();
        return isExist;
    }

    /**
     * Returns the cache file when present. Otherwise it returns the voice-file path without
     * checking that it exists, so callers check isCached first.
     */
    public File getCachedFile(String voiceId) {
        File cacheFile = VoiceFileUtils.getCacheFile(storePath, voiceId);
        boolean isExist = cacheFile.exists() && cacheFile.isFile();
        if (isExist) {
            return cacheFile;
        }
        return VoiceFileUtils.getVoiceFile(storePath, voiceId);
    }

    /**
     * Copies the file for sourceId to the file for targetId. The caller passes the local id first
     * and the server id second.
     */
    public void copyVoice(final String sourceId, final String targetId) {
        executors.diskIO().execute(() -> {
            File soruce = VoiceFileUtils.getVoiceFile(storePath, sourceId);
            File target = VoiceFileUtils.getVoiceFile(storePath, targetId);
            VoiceFileUtils.copyFile(soruce, target);
        });
    }

    public void deleteVoice(final String voiceId) {
        executors.diskIO().execute(() -> {
            File soruce = VoiceFileUtils.getVoiceFile(storePath, voiceId);
            VoiceFileUtils.deleteFile(soruce);
        });
    }

    /**
     * 清理过期的语音文件
     * @param voiceExpireTime
     * @param timeUnit
     */
    private void cleanExpired(long voiceExpireTime, TimeUnit timeUnit) {
        executors.diskIO().execute(() -> {
            // The expiry is converted to milliseconds once; for example, 7 with TimeUnit.DAYS
            // gives 604800000. The same limit then applies to the voice and cache directories.
            long defaultCacheTime = timeUnit.toMillis(voiceExpireTime);
            String voiceDir = VoiceFileUtils.getVoiceDir(storePath);
            deleteExpired(voiceDir, defaultCacheTime);
            String cacheDir = VoiceFileUtils.getCacheDir(storePath);
            deleteExpired(cacheDir, defaultCacheTime);
        });
    }

    /**
     * 删除指定目录下过期的文件
     * @param dirPath
     */
    private void deleteExpired(String dirPath, long cacheTime) {
        File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        long now = System.currentTimeMillis();
        for (File file : files) {
            long time = file.lastModified();
            // An entry is removed once its age reaches the limit. With a 1000 ms limit, a file
            // modified exactly 1000 ms ago is deleted. Directories are removed whole.
            if (now - time >= cacheTime) {
                if (file.isDirectory()) {
                    VoiceFileUtils.deleteDir(file);
                } else {
                    VoiceFileUtils.deleteFile(file);
                }
            }
        }
    }

    /**
     * Returns the File from getCachedFile, typed as Object by the raw interface.
     */
    @Override
    public Object load(String voiceId) {
        return getCachedFile(voiceId);
    }
}
