/*
 * Commands passed to OwlBLEInterface.send and echoed in OwlListener.onCommandResponse, each bound
 * to a numeric id. Ids are grouped by feature with gaps between groups; getId gives the number and
 * from() maps a number back.
 */
package com.telteren.meetingowl.models.types;

public enum OwlCommand {
    SET_NAME(1),
    RESET_BLUETOOTH(2),
    RESET_USER_SETTINGS(3),

    GET_PASSCODE_HASH(10),
    SET_PASSCODE_HASH(11),

    SCAN_WIFI(100),
    ENABLE_AP_MODE(150),

    DISABLE_AP_MODE(151),

    TRIGGER_CHECKIN(200),

    CHECK_CAPTIVE_PORTAL(300),
    PARSE_CAPTIVE_PORTAL(301),
    BYPASS_CAPTIVE_PORTAL(302),

    UPDATE_LOCKED_FRAMES(400),

    GET_PANO_SHIFT_ANGLE(450),
    SET_PANO_SHIFT_ANGLE(451),

    SET_TUTORIAL_PROGRESS(500),

    REQUEST_MEETING_INFO(600),

    /**
     * The off/on order differs by group: flip and presenter put off before on, but whiteboard puts
     * on (661) before off (662), so ids cannot come from one shared offset.
     */
    GET_FLIP_VIDEO(630),
    SET_FLIP_VIDEO_OFF(631),
    SET_FLIP_VIDEO_ON(632),

    GET_FEATURE_FLAGS(640),

    GET_DISPLAY_MODE(650),
    SET_DISPLAY_MODE(651),
    GET_DISPLAY_MODE_ADMIN(652),
    SET_DISPLAY_MODE_ADMIN(653),

    GET_WHITEBOARD_STATE(660),
    SET_WHITEBOARD_STATE_ON(661),
    SET_WHITEBOARD_STATE_OFF(662),

    GET_PRESENTER_MODE(670),
    SET_PRESENTER_MODE_OFF(671),
    SET_PRESENTER_MODE_ON(672),
    GET_PRESENTER_MODE_ADMIN(673),
    SET_PRESENTER_MODE_OFF_ADMIN(674),
    SET_PRESENTER_MODE_ON_ADMIN(675),

    FLASH_OWL_EYES(700),

    UPDATE_AUDIO_PARAMS(800),

    GET_OWL_NET_STATE(1000),
    CONNECT_OWL_PAIR(1001),
    DISCONNECT_OWL_PAIR(1002),

    GET_OWL_COUNTRY_CODE(1400),
    SET_OWL_COUNTRY_CODE(1401),
    GET_OWL_DATA_SHARING(1410),
    SET_OWL_DATA_SHARING_ON(1411),
    SET_OWL_DATA_SHARING_OFF(1412);


    private final int id;

    public int getId() {
        return this.id;
    }

    OwlCommand(int id) {
        this.id = id;
    }

    /**
     * Linear scan of values(): from(661) returns SET_WHITEBOARD_STATE_ON, and an id in a gap, such
     * as 999, returns null. Ids must stay unique, or the first match wins.
     */
    public static OwlCommand from(int id){
        for (OwlCommand d : OwlCommand.values()) {
            if (d.getId() == id) {
                return d;
            }
        }

        return null;
    }
}
