/*
 * Returns fixed key strings for camera, beauty, watermark and stamp settings from static methods,
 * so every caller spells each key the same way; the class keeps no state and has no logic beyond
 * returning literals.
 */
package com.camera.function.main.ui;

/**
 * Needs no instance; each method returns the same literal on every call.
 */
public class PreferenceKeys {

    /**
     * Changing a returned literal means values saved under the old string are no longer found by
     * lookups through this method.
     */
    public static String beautyFaceliftLevelKey() {
        return "preference_beauty_facelift_level";
    }

    public static String beautyBigeyesLevelKey() {
        return "preference_beauty_bigeyes_level";
    }

    /**
     * Key for a stored flag; the methods only return key names, never the stored values.
     */
    public static String sendSupportCameraApiInfoKey() {
        return "preference_send_support_camera_api_info";
    }

    public static String colorTemperatureValueKey() {
        return "preference_color_temperature_value";
    }

    public static String colorTemperatureTiltShiftKey() {
        return "preference_color_temperature_tilt_shift";
    }


    public static String firstOpenColorTemperatureKey() {
        return "preference_first_open_color_temperature";
    }

    public static String firstOpenTiltShiftKey() {
        return "preference_first_open_tilt_shift";
    }


    public static String openTorchInFoodKey() {
        return "preference_open_torch_in_food";
    }

    public static String longPressKey() {
        return "preference_long_press";
    }

    public static String sleepModeKey() {
        return "preference_sleep_mode";
    }


    public static String frontFlashKey() {
        return "preference_front_flash";
    }

    public static String straightenKey() {
        return "preference_straighten";
    }

    public static String photoFocusShootKey() {
        return "preference_photo_focus_shoot";
    }

    public static String photoNightSceneKey() {
        return "preference_photo_night_scene";
    }

    /**
     * Separate from photoNightSceneKey, so the ISO value is stored apart from the mode setting.
     */
    public static String photoNightSceneIsoValueKey() {
        return "preference_photo_night_scene_iso_value";
    }

    public static String locationTagsKey() {
        return "preference_location_tags";
    }

    public static String gridKey() {
        return "preference_grid";
    }

    public static String timerKey() {
        return "preference_timer";
    }

    public static String flashKey() {
        return "preference_flash";
    }

    /**
     * Returns the literal exactly as written; its spelling must stay unchanged or values stored
     * under it are no longer found.
     */
    public static String fCameraMirrorKey() {
        return "preference_f_camera_mirror";
    }

    /**
     * Unlike most keys here, the resolution and video size keys have no "preference_" prefix, so
     * any code that selects keys by that prefix will not match them.
     */
    public static String frontCameraResolutionKey() {
        return "front_camera_resolution";
    }

    public static String rearCameraResolutionKey() {
        return "rear_camera_resolution";
    }

    public static String shutterSoundKey() {
        return "preference_shutter_sound";
    }

    public static String floatingCameraButtonKey() {
        return "preference_floating_camera_button";
    }


    public static String saveLocationKey() {
        return "preference_save_location";
    }

    public static String defaultCameraKey() {
        return "preference_default_camera";
    }

    public static String rearBeautyLevelKey() {
        return "preference_rear_beauty_level";
    }


    public static String frontBeautyLevelKey() {
        return "preference_front_beauty_level";
    }

    /**
     * Rear and front video sizes use separate keys, so each camera keeps its own value.
     */
    public static String rearCameraVideoSizeKey() {
        return "rear_camera_video_size";
    }

    public static String frontCameraVideoSizeKey() {
        return "front_camera_video_size";
    }


    public static String sceneKey() {
        return "preference_scene";
    }

    public static String isoKey() {
        return "preference_iso";
    }

    public static String whiteBalanceKey() {
        return "preference_white_balance";
    }

    public static String colorKey() {
        return "preference_color";
    }

    /**
     * Date and time stamp formats have separate keys and are set independently.
     */
    public static String stampDateformatKey() {
        return "preference_stamp_dateformat";
    }

    public static String stampTimeformatKey() {
        return "preference_stamp_timeformat";
    }

    public static String focusModeKey() {
        return "preference_focus_mode";
    }

    public static String faceDetectionKey() {
        return "preference_face_detection";
    }

    /**
     * Key for a first-use flag, in the same way as the "first_open" keys above.
     */
    public static String firstUseHdrKey() {
        return "preference_first_use_hdr";
    }

    public static String photoWatermarkKey() {
        return "preference_photo_watermark";
    }


    public static String photoLocationWatermarkKey() {
        return "preference_photo_location_watermark";
    }


    public static String beautyToneLevelKey() {
        return "preference_beauty_tone_level";
    }
}
