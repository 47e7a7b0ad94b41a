/*
 * Camera lock modes, each carrying an integer id that from() maps back to its constant.
 */
package com.telteren.meetingowl.models.types;

public enum OwlCameraLockMode {
    CAMERA_LOCK(0),
    CAMERA_LOCK_ZOOM(1),
    WHITEBOARD_LOCK(2);

    private final int id;

    public int getId() {
        return this.id;
    }

    OwlCameraLockMode(int id) {
        this.id = id;
    }

    /**
     * Linear scan of values(): from(1) returns CAMERA_LOCK_ZOOM, while an unmatched id such as 3
     * returns null.
     */
    public static OwlCameraLockMode from(int id){
        for (OwlCameraLockMode d : OwlCameraLockMode.values()) {
            if (d.getId() == id) {
                return d;
            }
        }

        return null;
    }
}
