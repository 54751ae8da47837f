/*
 * Gives game script one method per voice-chat action, each passed straight to the shared
 * VoiceService: start and stop, entering and leaving a room, a per-openId audio blacklist, and mic
 * and speaker switches and volumes. No checks are made here, so volume ranges are whatever the
 * service accepts.
 */
package demo;

import voice.VoiceService;

/**
 * Voice chat for game script: each call is handed to the voice service.
 */
public class TMGVoice {
    private final VoiceService mService = VoiceService.getInstance();

    public void InitTMG(String appId) {
        mService.start(appId);
    }

    public void UninitTMG() {
        mService.stop();
    }

    public void EnterRoom(String openId, String token) {
        mService.enterRoom(openId, token);
    }

    public void ExitRoom() {
        mService.exitRoom();
    }

    public void AddAudioBlackList(String openId) {
        mService.addToBlacklist(openId);
    }

    public void RemoveAudioBlackList(String openId) {
        mService.removeFromBlacklist(openId);
    }

    public void EnableMic(boolean enable) {
        mService.setMicEnabled(enable);
    }

    public void EnableSpeaker(boolean enable) {
        mService.setSpeakerEnabled(enable);
    }

    public void SetMicVolume(int volume) {
        mService.setMicVolume(volume);
    }

    public void SetSpeakerVolume(int volume) {
        mService.setSpeakerVolume(volume);
    }
}
