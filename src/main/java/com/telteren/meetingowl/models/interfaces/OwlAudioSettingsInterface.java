/*
 * Audio tuning contract: fetch parameters, push them through setAudioSettings overloads of growing
 * detail, and read each value back through its getter.
 */
package com.telteren.meetingowl.models.interfaces;

public interface OwlAudioSettingsInterface {
    /**
     * Minimum speaker level bounds span -50 to -35, and the default equals the upper bound, -35.
     */
    int MIN_SPEAKER_LEVEL_LOWER = -50;
    int MIN_SPEAKER_LEVEL_UPPER = -35;
    int MIN_SPEAKER_LEVEL_DEFAULT = -35;
    int RESIDUAL_ECHO_VALUE_DEFAULT = 0;

    /**
     * Fields in an interface are implicitly static and final, so these are fixed constants shared
     * by implementers, not settable per-instance state.
     */
    int minSpeakerLevel = MIN_SPEAKER_LEVEL_DEFAULT;
    boolean enableDoubleTalkDetection = false;
    boolean enableNoiseSuppression = false;

    void fetchAudioParams();

    void setAudioSettings(int minSpeakerLevel, boolean enableNoiseSuppression);

    void setAudioSettings(int minSpeakerLevel, boolean enableNoiseSuppression, boolean enableDoubleTalkDetection);

    void setAudioSettings(int minSpeakerLevel, boolean enableNoiseSuppression, boolean enableDoubleTalkDetection, int residualEchoValue);

    int getResidualEchoValue();

    int getMinSpeakerLevel();

    boolean isEnableDoubleTalkDetection();

    boolean isEnableNoiseSuppression();
}
