package com.gcloudsdk.gcloud.voice;

/**
 * Stand-in for the GCloudVoice SDK's notify interface (a vendor voice SDK, not served here): the
 * callbacks the engine delivers during Poll. Every callback the SDK declares is listed, since the
 * app implements them all.
 */
public interface IGCloudVoiceNotify {
    void OnApplyMessageKey(int code);
    void OnSpeechToText(int code, String text, String filePath);
    void OnStatusUpdate(int code, String roomName, int status);
    void OnDownloadFile(int code, String filePath, String savePath);
    void OnReportPlayer(int code, String uri);
    void OnRSTSSpeechToText(int code, int resCode, int reqId, String text, String srcVoicePath, int duration, String timestamp);
    void OnRSTSSpeechToSpeech(int code, int resCode, int reqId, String text, String srcVoicePath, String voiceUrl, int duration, String timestamp);
    void OnRSTS(int code, int resCode, int reqId, String srcText, String targetText, String targetFileID, int duration, String sourceFileId);
    void OnUploadFile(int code, String filePath, String fileID);
    void OnJoinRoom(int code, String roomName, int memberID);
    void OnQuitRoom(int code, String roomName);
    void OnRoleChanged(int code, String channel, int memberID, int role);
    void OnEnableMagicVoice(int code, String channel, boolean saveOriginalVoice);
    void OnMagicVoiceMsg(int code, String msg);
    void OnEnableRecvMagicVoice(int code, boolean enable);
    void OnPlayingData(char[] pcmData, int count);
    void OnPlayRecordedFile(int code, String uri);
    void OnPlayBGMEnd();
    void OnRecording(char[] pcmData, int count);
    void OnRecordKaraokeDone(int code);
    void OnStreamSpeechToText(int code, int reqId, String result, String voicePath);
    void OnRoomMemberInfo(int code, String roomName, int memberNum, String memberList);
    void OnRoomMemberInfo(int code, String roomName, int memberNum, String memberList, String roleList);
    void OnMemberVoice(int[] levelArray, int memberCnt);
    void OnSpeechFileTranslate(int code, String fileID, String txt, String voicePath, int duration);
    void OnSpeechFileToText(int code, String fileID, String txt, int duration);
    void OnTextToSpeech(int code, String text, int reqId, String filePath);
    void OnTextToSpeechFile(int code, String text, int reqId, String filePath);
    void OnTextToStreamSpeech(int code, String text, int reqId);
    void OnEnableTranslate(int code, String channel, int enable);
    void OnTextTranslate(int code, int error, String srcText, int destLang, String translateResult);
    void OnSpeechTranslate(int code, String fileID, String txt, String translateText, int duration);
    void OnMicState(int code);
    void OnSTTReport(int code, String text, String fileID, String reqText);
    void OnMemberVoice(String uid, String channel, int code, int isPlay);
    void OnMemberVoice(String uid, String channel, int code, int isPlay, String saveFilePath);
    void OnMemberVoice(String uid, int code, int isPlay);
    void OnEvent(int event, String info);
    void OnRealTimeTranslateText(String srcText, int srcLang, String destText, int destLang, String info);
}
