// Stand-in for the real-time voice service (a service and a device, not rebuilt). It keeps what a
// caller can read back and logs each call under the tag VoiceService; stop() clears everything.
package voice;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class VoiceService {
    private static final String TAG = "VoiceService";
    private static final VoiceService INSTANCE = new VoiceService();

    private String mAppId;
    private String mRoomUser;
    private String mRoomToken;
    private final Set<String> mBlacklist = new LinkedHashSet<>();
    private boolean mMicEnabled;
    private boolean mSpeakerEnabled;
    private int mMicVolume;
    private int mSpeakerVolume;

    public static VoiceService getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String appId) {
        Log.i(TAG, "start appId=" + appId);
        mAppId = appId;
    }

    public synchronized void stop() {
        Log.i(TAG, "stop");
        mAppId = null;
        exitRoom();
        mBlacklist.clear();
        mMicEnabled = false;
        mSpeakerEnabled = false;
        mMicVolume = 0;
        mSpeakerVolume = 0;
    }

    public synchronized void enterRoom(String user, String token) {
        Log.i(TAG, "enterRoom user=" + user);
        mRoomUser = user;
        mRoomToken = token;
    }

    public synchronized void exitRoom() {
        Log.i(TAG, "exitRoom user=" + mRoomUser);
        mRoomUser = null;
        mRoomToken = null;
    }

    public synchronized void addToBlacklist(String user) {
        Log.i(TAG, "addToBlacklist " + user);
        mBlacklist.add(user);
    }

    public synchronized void removeFromBlacklist(String user) {
        Log.i(TAG, "removeFromBlacklist " + user);
        mBlacklist.remove(user);
    }

    public synchronized void setMicEnabled(boolean enabled) {
        Log.i(TAG, "setMicEnabled " + enabled);
        mMicEnabled = enabled;
    }

    public synchronized void setSpeakerEnabled(boolean enabled) {
        Log.i(TAG, "setSpeakerEnabled " + enabled);
        mSpeakerEnabled = enabled;
    }

    public synchronized void setMicVolume(int volume) {
        Log.i(TAG, "setMicVolume " + volume);
        mMicVolume = volume;
    }

    public synchronized void setSpeakerVolume(int volume) {
        Log.i(TAG, "setSpeakerVolume " + volume);
        mSpeakerVolume = volume;
    }

    public synchronized String getAppId() {
        return mAppId;
    }

    public synchronized String getRoomUser() {
        return mRoomUser;
    }

    public synchronized String getRoomToken() {
        return mRoomToken;
    }

    public synchronized Set<String> getBlacklist() {
        return new LinkedHashSet<>(mBlacklist);
    }

    public synchronized boolean isMicEnabled() {
        return mMicEnabled;
    }

    public synchronized boolean isSpeakerEnabled() {
        return mSpeakerEnabled;
    }

    public synchronized int getMicVolume() {
        return mMicVolume;
    }

    public synchronized int getSpeakerVolume() {
        return mSpeakerVolume;
    }
}
