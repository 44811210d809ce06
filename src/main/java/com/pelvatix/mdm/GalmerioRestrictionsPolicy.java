/*
 * Applies a device restriction policy through MdmPolicyManager, turning DevicePolicyRestrictions
 * fields into app enable/disable calls and restriction masks. applyPolicy fills defaults, runs the
 * app allow/block pass (applyRestrictions, or AndroidWorkPolicy on owner devices), and sets
 * whether this admin may be deactivated. It then calls the setters in an order where later steps
 * rely on values earlier ones leave in r or on the device. Most setters either reset a mask and
 * write a fresh one, or re-read it and flip single bits, and they log their failures. One lazily
 * built manager lives in a static field, while the observers and the install lock belong to each
 * instance.
 */
package com.pelvatix.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galmerio.mdm.MdmPolicyManager;
import com.galmerio.mdm.PackageDeleteObserver;
import com.galmerio.mdm.PackageInstallObserver;
import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.Compliance;
import com.pelvatix.common.JSONWebServices.Enums.MessagingAppSetting;
import com.pelvatix.common.JSONWebServices.Enums.ReportDeviceLocationSetting;
import com.pelvatix.common.JSONWebServices.Enums.RoamingSetting;
import com.pelvatix.common.JSONWebServices.Enums.WiFiSetting;
import com.pelvatix.common.JSONWebServices.Models.CompliancePolicy;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyAppLock;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyRestrictions;
import com.pelvatix.common.JSONWebServices.Models.DeviceProfile;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.PolicySettingsParameters;
import com.pelvatix.common.PolicyRegistry;
import com.pelvatix.common.PolicyStore;
import com.pelvatix.common.Logger.LogLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every device call goes through getGalmerioApi and passes the admin component from
 * DeviceAdminReceiver.getComponentName(Services.context), so a missing library shows up as an
 * exception inside the calling method. storeString, isInstalled and deleteSetting answer false
 * without calling the device, and reset and sync do nothing.
 */
public class GalmerioRestrictionsPolicy extends MdmService {
    /**
     * Used as the tag for every log entry of this class, including those written from the static
     * methods.
     */
    private static String logTag = "DeviceManagementGalmerio";
    /**
     * Shared by all instances and by the static methods. getGalmerioApi creates it on first use.
     * It stays null if construction throws, in which case the next call tries again.
     * enableApplication and installLocalApk also assign it, using the value getGalmerioApi
     * returned.
     */
    private static MdmPolicyManager galmerioApi;
    /**
     * Created lazily by getPackageInstallObserver and reused for every install made through this
     * instance.
     */
    private PackageInstallObserver installObserver = null;
    /**
     * Created lazily by getPackageDeleteObserver and reused for every uninstall made through this
     * instance.
     */
    private PackageDeleteObserver deleteObserver = null;
    /**
     * new Boolean gives each instance its own monitor object, separate from the shared
     * Boolean.FALSE. The install observer notifies on it and installLocalApk waits on it, so both must
     * keep using this same field.
     */
    private Object installLock = new Boolean(false);

    /**
     * Package-private, so instances are only made from within com.pelvatix.mdm. The manager is
     * obtained on first use, not here.
     */
    GalmerioRestrictionsPolicy() {
    }

    /**
     * Passes the flag straight to the unknown-source setting; applyPolicy supplies
     * r.AllowNonMarketApps. Any exception, including the NullPointerException from a null manager,
     * is logged at error level and the setting stays as it was.
     */
    private void setAllowNonMarketApps(boolean allowed) {
        try {
            getGalmerioApi().setUnknownSourceEnabledSetting(
                    DeviceAdminReceiver.getComponentName(Services.context), allowed);
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "setAllowNonMarketApps ", e);
        }
    }

    /**
     * Reads the current Bluetooth mask and changes only bits 1 and 4. Bit 2, which
     * setUsbRestricted sets or clears just before this in applyPolicy, therefore survives.
     * Example: mask 6 with Bluetooth allowed and audio-only unset becomes 6 & ~1 & ~4 = 2. Mask 2
     * with Bluetooth disallowed becomes 3, and bit 4 is left as it was. There is no try block, so
     * an exception here propagates out of applyPolicy and the later steps are not applied.
     */
    private void setBluetoothRestricted(DevicePolicyRestrictions r) {
        int flag = getGalmerioApi().getBluetoothRestricted(
                DeviceAdminReceiver.getComponentName(Services.context));

        // A null AllowBluetooth counts as allowed, and a null AllowBluetoothAudioOnly counts as
        // not audio-only.
        if (r.AllowBluetooth == null || r.AllowBluetooth == true) {
            // clear out the "disabled" flag
            flag &= ~1;

            if (r.AllowBluetoothAudioOnly == null || r.AllowBluetoothAudioOnly == false) {
                // clear out the "audio only" flag
                flag &= ~4;
            } else {
                // audio only, so add the "audio only" flag
                flag |= 4;
            }
        } else {
            // allow bluetooth is "false", so add the disabled bit
            flag |= 1;
        }
        getGalmerioApi().setBluetoothRestricted(
                DeviceAdminReceiver.getComponentName(Services.context),
                flag);
    }

    /**
     * The camera is switched by enabling or disabling the package named in the call, not by a
     * capture restriction, so the effect depends on that package. A failure is logged as a warning
     * and the package keeps its previous state.
     */
    private void setCameraEnabled(boolean enabled) {
        try {
            getGalmerioApi().setApplicationEnabledSetting(DeviceAdminReceiver.getComponentName(Services.context), "jp.galmerio.camera", enabled);
            Services.logger().log(logTag, LogLevel.Debug,
                    "Galmerio - enabled camera: " + String.valueOf(enabled));

        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Warn,
                    "Galmerio - Unable to set camera state", e);
        }
    }

    /**
     * Called from setUsbRestricted and again at the end of applyPolicy. That last call decides bit
     * 8, because setWifiRestricted may rewrite the whole Wi-Fi mask in between. Any exception,
     * including one from a null manager, is logged and leaves the mask unchanged.
     */
    private void setPersonalHotspot(int state) {
        try {
            int wifiStatus = getGalmerioApi().getMdmWifiRestricted(DeviceAdminReceiver.getComponentName(Services.context));
            // Only states 0 and 1 change anything; any other value just logs the read-back status.
            // Only bit 8 (hotspot off) is written, and only when it differs from the requested
            // state. Example: status 0 with state 0 writes 8; status 9 with state 1 writes 1.
            switch (state) {
                case 0: { // Disabled
                    if ((wifiStatus & 8) == 0) {
                        getGalmerioApi().setMdmWifiRestricted(
                                DeviceAdminReceiver.getComponentName(Services.context),
                                wifiStatus | 8);
                    }
                }
                break;
                case 1: { // Enabled
                    if ((wifiStatus & 8) != 0) {
                        getGalmerioApi().setMdmWifiRestricted(
                                DeviceAdminReceiver.getComponentName(Services.context),
                                wifiStatus & ~8);
                    }
                }
                break;
            }
            // The mask is read again only for the verbose log; the write above already fixed the
            // result.
            wifiStatus = getGalmerioApi().getMdmWifiRestricted(DeviceAdminReceiver.getComponentName(Services.context));
            Services.logger().log(logTag, LogLevel.Verbose,
                    "setPersonalHotspot after: " + String.valueOf(wifiStatus));

        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "setPersonalHotspot ", e);
        }
    }

    /**
     * Builds the capture mask from scratch: bit 2 for screenshots, bit 4 for copy/paste and bit 1
     * for unmuting the microphone, each set when the matching permission is false. Example:
     * screenshots and microphone disallowed with copy/paste allowed gives 2 | 1 = 3. The device
     * mask is first reset to 0, so a permission granted since the last policy loses its bit.
     */
    private void setCaptureRestricted(DevicePolicyRestrictions r) {
        try {
            int captureStatus = 0;
            // Set the restriction to the opposite
            if (!r.AllowScreenShot)
                captureStatus |= 2;
            if (!r.AllowCopyPaste)
                captureStatus |= 4;
            if (!r.allowUnmuteMicrophone)
                captureStatus |= 1;

            // Remove any previous restrictions
            getGalmerioApi().setCaptureRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context),
                    0);

            // When every capture permission is granted, the mask stays 0 and the reset above is
            // the only write.
            if (captureStatus > 0) {
                getGalmerioApi().setCaptureRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        captureStatus);
            }
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "setCaptureRestricted (Camera/Clipboard)", e);
        }
    }

    /**
     * Toggles the YouTube package through the application-enabled setting. applyRestrictions may
     * enable or disable the same package earlier in applyPolicy, but this call runs later, so
     * r.AllowYouTube decides the final state.
     */
    private void setYouTubeEnabled(boolean enabled) {
        try {
            getGalmerioApi().setApplicationEnabledSetting(DeviceAdminReceiver.getComponentName(Services.context), "com.google.android.youtube", enabled);

        } catch (Exception ex) {
            Services.logger().log(logTag, LogLevel.Error, "setEnableYouTube ", ex);
        }
    }

    /**
     * Builds the cellular mask from scratch and writes it in one call, replacing any earlier
     * value. Bit 2 is set when data roaming is Disable, bit 8 when cellular data is not allowed,
     * and bit 1 when voice roaming is Disable. Example: data roaming Disable with cellular data
     * off gives 2 | 8 = 10. A null roaming setting leaves its bit clear. There is no try block, so
     * an exception here propagates out of applyPolicy before any later setter runs.
     */
    private void setRoamingRestricted(DevicePolicyRestrictions r) {
        int cellularStatus = 0;
        // Set the restriction to the opposite
        if (r.DataRoaming == RoamingSetting.Disable)
            cellularStatus |= 2;
        if (!r.AllowCellularData)
            cellularStatus |= 8;
        if (r.VoiceRoaming != null && r.VoiceRoaming == RoamingSetting.Disable)
            cellularStatus |= 1;

        getGalmerioApi().setCellularRestricted(
                DeviceAdminReceiver.getComponentName(Services.context),
                cellularStatus);
    }

    /**
     * Writes the whole SD card mask: 0 when the card is allowed and 1 when it is not; applyPolicy
     * passes r.AllowSDCard. isExternalStorageEncrypted reads bit 2 of the same mask through
     * getSdcardRestricted.
     */
    private void setSdCardState(boolean state) {
        try {
            if (state)
                // no SD card restriction
                getGalmerioApi().setSdcardRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        0);
            else
                // disable the SD card
                getGalmerioApi().setSdcardRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        1);
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "setSdCardState ", e);
        }

    }

    /**
     * Clears the feature mask, then builds the new one. Bit 4 is set when SMS is Block, 0x20 when
     * factory reset is not allowed, and bit 2 when PersonalHotspot is 0. Example: SMS blocked,
     * factory reset disallowed and hotspot 0 gives 4 | 0x20 | 2 = 0x26 (38). Recovery mode is
     * written on every run, restricted exactly when factory reset is not allowed.
     */
    private void setFeaturesRestricted(DevicePolicyRestrictions r) {
        try {
            // Remove "all" other restrictions to ensure that only what is specified are restricted
            getGalmerioApi().setFeatureRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context),
                    0);

            int featureRestrictedSettings = 0;

            // Holds only the answer of setRecoveryModeRestricted, and that answer is only logged.
            boolean setRecoveryModeRestrictedResult = false;

            // Restrict SMS if it is blocked
            if (r.SMS == MessagingAppSetting.Block)
                featureRestrictedSettings |= 4;

            // NoSuchMethodError is an Error, which the outer catch of Exception would not stop.
            // Each recovery call therefore has its own catch, so a library without
            // setRecoveryModeRestricted reports false instead of failing applyPolicy.
            if (!r.AllowFactoryReset) {
                featureRestrictedSettings |= 0x20;
                try {
                    setRecoveryModeRestrictedResult = getGalmerioApi().setRecoveryModeRestricted(DeviceAdminReceiver.getComponentName(Services.context), true);
                } catch (NoSuchMethodError ex) {
                    setRecoveryModeRestrictedResult = false;
                }
            } else {
                try {
                    setRecoveryModeRestrictedResult = getGalmerioApi().setRecoveryModeRestricted(DeviceAdminReceiver.getComponentName(Services.context), false);
                } catch (NoSuchMethodError ex) {
                    setRecoveryModeRestrictedResult = false;
                }
            }
            Services.logger().log(logTag, LogLevel.Verbose, "setRecoveryModeRestricted" + " Value=" + String.valueOf(r.AllowFactoryReset != true));
            Services.logger().log(logTag, LogLevel.Verbose, "setRecoveryModeRestricted" + " Result=" + String.valueOf(setRecoveryModeRestrictedResult));

            // r.PersonalHotspot is normally set by now, because setUsbRestricted runs earlier in
            // applyPolicy and turns null into 1. Any value other than 0 adds no bit.
            if (r.PersonalHotspot != null) {
                switch (r.PersonalHotspot) {
                    case 0: // Personal Hotspot Disabled
                        featureRestrictedSettings |= 2;
                        break;
                }
            }

            // Set the new list of restrictions
            if (featureRestrictedSettings > 0) {
                // With no bit to set, the cleared mask from the first call stays in effect. After
                // a successful write, the mask is read back only so the device's value can be
                // logged.
                if (!getGalmerioApi().setFeatureRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        featureRestrictedSettings)) {
                    Services.logger().log(logTag, LogLevel.Error, "setFeaturesRestricted - Failed ");
                } else {
                    featureRestrictedSettings = getGalmerioApi().getFeatureRestricted(DeviceAdminReceiver.getComponentName(Services.context));
                    Services.logger().log(logTag, LogLevel.Verbose, "getFeatureRestricted =" + String.valueOf(featureRestrictedSettings));
                }
            }

        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "setFeaturesRestricted - (SMS/Factory Reset) ", e);
        }
    }

    /**
     * Acts only when getPolicyVersion reports 7 or higher; on lower versions the key mask is not
     * touched. The mask is reset to 0 each time and set to 4 only when allowRecentKey is
     * explicitly false. A null or true value leaves it at 0 and reads it back just for the log.
     * Example: version 7 with allowRecentKey false writes 0 and then 4.
     */
    private void setKeyRestricted(DevicePolicyRestrictions r) {
        try {
            // Check if the correct API is in place
            int ver = getGalmerioApi().getPolicyVersion();
            if (ver >= 7) {
                // Clear out existing restrictions
                getGalmerioApi().setMdmKeyRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        0);

                if (r.allowRecentKey == null || r.allowRecentKey == true) {
                    // Remove the restrictions for the "Recent Key"
                    int status = getGalmerioApi().getMdmKeyRestricted(
                            DeviceAdminReceiver.getComponentName(Services.context));
                    Services.logger().log(logTag, LogLevel.Verbose, "getKeyRestricted = " + String.valueOf(status));
                    Services.logger().log(logTag, LogLevel.Verbose, "setKeyRestricted - Cleared ");

                } else {
                    // Disable the "Recent Key"
                    if (!getGalmerioApi().setMdmKeyRestricted(
                            DeviceAdminReceiver.getComponentName(Services.context),
                            4)) {
                        Services.logger().log(logTag, LogLevel.Error, "setKeyRestricted - Failed ");
                    } else {
                        Services.logger().log(logTag, LogLevel.Verbose, "setKeyRestricted - True ");
                    }
                }
            }
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "setKeyRestricted ", e);
        }
    }

    private void setUsbRestricted(DevicePolicyRestrictions r) {
        // currentUsbState first holds the Bluetooth mask, whose bit 2 follows AllowTethering, and
        // is then reused for the USB mask. The first USB write replaces the whole USB mask with 0
        // or 1. The debugging bit 2 and the USB bits 8 and 4 are therefore applied afterwards on
        // re-read values. Example: tethering, debugging and USB all disallowed gives 1, then 1 | 2
        // = 3, then 3 | 8 | 4 = 15; all allowed gives 0 throughout.
        try {
            // Current Bluetooth restriction flags
            int currentUsbState = getGalmerioApi().getBluetoothRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context));

            // Initialize default for Personal Hotspot if not specified
            if (r.PersonalHotspot == null)
                r.PersonalHotspot = 1;

            // Set tethering state to the "opposite" of the policy
            if (r.AllowTethering) {
                // The PersonalHotspot default of 1 set above stays in r, so setFeaturesRestricted
                // and the end of applyPolicy see 1 rather than null. With tethering allowed, the
                // requested hotspot state is applied here. Without it, the hotspot is forced off.
                getGalmerioApi().setMdmUsbRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        0);
                getGalmerioApi().setBluetoothRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        currentUsbState & ~2);

                // If tethering allowed, then toggle personal hotspot
                setPersonalHotspot(r.PersonalHotspot);
            } else {
                getGalmerioApi().setMdmUsbRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        1);
                getGalmerioApi().setBluetoothRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        currentUsbState | 2);

                // If tethering disabled, then disable personal hotspot
                setPersonalHotspot(0);
            }
            // Toggle the Debugging flag to opposite of policy settings
            currentUsbState = getGalmerioApi().getMdmUsbRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context));
            // Only bit 2 changes, on the freshly read mask, so the tethering value written above
            // is kept.
            if (r.allowDebugging) {
                getGalmerioApi().setMdmUsbRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        currentUsbState & ~2);
            } else {
                getGalmerioApi().setMdmUsbRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        currentUsbState | 2);
            }

            // Toggle the USB flags to the opposite of the policy settings
            currentUsbState = getGalmerioApi().getMdmUsbRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context));
            // Bits 8 and 4 follow the same AllowUSB flag together. Every other bit, including
            // debugging bit 2, is kept from the re-read mask.
            if (r.AllowUSB) {
                getGalmerioApi().setMdmUsbRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        currentUsbState
                                & ~8
                                & ~4);
            } else {
                getGalmerioApi().setMdmUsbRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        currentUsbState
                                | 8
                                | 4);
            }
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "setMdmUsbRestricted - Disable Tethering ", e);
        }
    }

    /**
     * Returns 0 when the API cannot be created or throws. NoClassDefFoundError and other
     * Throwables are caught as well, because getGalmerioApi only catches Exception and lets Errors
     * through.
     */
    public static int getCurrentSdkVersion() {
        int currentsdk = 0;
        try {
            // getGalmerioApi stores the manager in galmerioApi and returns null when construction
            // throws an Exception, so the field is checked before getPolicyVersion is called.
            getGalmerioApi();
            if (galmerioApi != null)
                currentsdk = galmerioApi.getPolicyVersion();
        } catch (Exception ex) {
            Services.logger().log(logTag, LogLevel.Error, "getCurrentSdkVersion", ex);
        } catch (NoClassDefFoundError ex) {
            Services.logger().log(logTag, LogLevel.Verbose, "getCurrentSdkVersion NO Class found");

        } catch (Throwable ex) {

            Services.logger().log(logTag, LogLevel.Verbose, "getCurrentSdkVersion:" + ex.getMessage());
        }
        return currentsdk;
    }

    /**
     * Uses the same reset-then-set scheme as setCaptureRestricted: bit 2 blocks the native browser
     * and bit 4 the voice dialer, each when the matching Allow flag is false. Example: both
     * disallowed gives 6; both allowed leaves only the reset to 0.
     */
    private void setNativeAppRestricted(DevicePolicyRestrictions r) {
        try {
            int appStatus = 0;

            // Restrict native browser
            if (!r.AllowBrowser)
                appStatus |= 2;

            // Restrict voice dialer app
            if (!r.AllowVoiceDialing)
                appStatus |= 4;

            // Clear out the previous restrictions
            getGalmerioApi().setNativeAppRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context),
                    0);

            if (appStatus > 0) {
                getGalmerioApi().setNativeAppRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        appStatus);
            }

        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "setNativeAppRestricted (Browser/Voice Dialer)", e);
        }

    }

    /**
     * Builds the shared manager on first use and returns it on later calls. When the constructor
     * throws an Exception, the failure is logged and null is returned. Callers that call through
     * the result then hit a NullPointerException, which most of them catch and log. Errors such as
     * NoClassDefFoundError are not caught here and reach the caller.
     */
    private static MdmPolicyManager getGalmerioApi() {
        try {
            if (galmerioApi == null)
                galmerioApi = new MdmPolicyManager();

        }
        catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Info, "Kycoera Library not found ", e);

        }
        return galmerioApi;
    }

    /**
     * Static, unlike the other setters, but it uses the same shared manager. The mask is cleared,
     * then set from the two Allow flags. Only after that are the allow-list sections applied; each
     * re-reads the mask and adds its own block bit before passing the permitted numbers. Example:
     * both directions allowed and a non-empty outbound list ends with mask 2, with the parsed
     * outbound numbers as exceptions.
     */
    private static void setPhoneCallRestricted(DevicePolicyRestrictions r) {

        try {
            // Both lists are read before any device call. A null or empty string skips its section
            // below.
            String inboundAllowedEntries = r.VoiceCallsBlacklistInbound;
            String outboundAllowedEntries = r.VoiceCallsBlacklistOutbound;


            // Remove any existing restrictions, default to enabled
            boolean result =
                    getGalmerioApi().setPhoneCallRestricted(
                            DeviceAdminReceiver.getComponentName(Services.context),
                            0);
            // The mask is read right after the reset only so it can be logged.
            int restrictions = getGalmerioApi().getPhoneCallRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context));
            Services.logger().log(logTag, LogLevel.Verbose, "setPhoneCallRestricted Clear");
            Services.logger().log(logTag, LogLevel.Verbose, String.valueOf(restrictions));

            // result covers only the resetting write; the answers of the later writes are not
            // checked.
            if (result)
                Services.logger().log(logTag, LogLevel.Info,
                        "Successfully removed all voice call restrictions");
            else
                Services.logger().log(logTag, LogLevel.Warn,
                        "Unable to remove all voice call restrictions");


            // Block incoming and outgoing calls if they are not allowed
            restrictions = 0;

            if (!r.AllowVoiceCallsIncoming)
                restrictions |= 1;

            // allowOutgoingCalls is unboxed with booleanValue(). If it is null, the
            // NullPointerException goes to the outer handler, which leaves the reset mask in place
            // and skips the allow-list sections.
            if (!r.allowOutgoingCalls.booleanValue())
                restrictions |= 2;

            // Set call restrictions
            getGalmerioApi().setPhoneCallRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context),
                    restrictions);

            // A non-empty outbound list blocks outgoing calls except for the listed numbers, so
            // bit 2 is added to the current mask whatever allowOutgoingCalls said.
            if (outboundAllowedEntries != null && !outboundAllowedEntries.equals("")) {

                restrictions = getGalmerioApi().getPhoneCallRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context));
                Services.logger().log(logTag, LogLevel.Verbose, "setPhoneCallRestricted before");
                Services.logger().log(logTag, LogLevel.Verbose, String.valueOf(restrictions));


                restrictions |=
                        2;
                // Set the phone call restrictions
                getGalmerioApi().setPhoneCallRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        restrictions);
                // Override the restriction with the exceptions
                String[] lines = outboundAllowedEntries.split("\\r?\\n");
                // Only lines containing "allow" contribute. Each keeps the text after its first
                // colon, or the whole line when there is no colon, because indexOf then returns
                // -1. Example: "allow:100\r\nblock:200" yields ["100"]. An empty result list is
                // still passed to the device.
                List<String> allowedEntries= new ArrayList<String>();
                for (String line : lines) {
                    if(line.contains("allow")){
                        int idx = line.indexOf(":");
                        String temp = line.substring(idx+1);
                        allowedEntries.add(temp);
                    }
                }

                // The return value only decides whether the success lines are logged; a false
                // answer is neither logged nor retried.
                if (getGalmerioApi().setAllowedOutgoingPhoneNumbers(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        allowedEntries)) {
                    Services.logger().log(logTag, LogLevel.Verbose, "Set Outbound allowed");
                    Services.logger().log(logTag, LogLevel.Verbose, outboundAllowedEntries);
                }

            }

            // Works like the outbound section but uses bit 1, so incoming calls are blocked except
            // for the parsed numbers. It runs after the outbound section and re-reads the mask, so
            // the bit 2 set there is kept.
            if (inboundAllowedEntries != null && !inboundAllowedEntries.equals("")) {

                restrictions = getGalmerioApi().getPhoneCallRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context));
                Services.logger().log(logTag, LogLevel.Verbose, "setPhoneCallRestricted before");
                Services.logger().log(logTag, LogLevel.Verbose, String.valueOf(restrictions));


                // Set the phone call restrictions
                getGalmerioApi().setPhoneCallRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        restrictions | 1);
                // Override the restriction with the exceptions
                Services.logger().log(logTag, LogLevel.Verbose, "setPhoneCallRestricted after");
                // restrictions still holds the value read before the write, without bit 1.
                Services.logger().log(logTag, LogLevel.Verbose, String.valueOf(restrictions));

                // Parsing matches the outbound list: split on LF or CRLF, then keep the text after
                // the first colon of each line containing "allow".
                String[] lines = inboundAllowedEntries.split("\\r?\\n");
                List<String> allowedEntries= new ArrayList<String>();
                for (String line : lines) {
                   if(line.contains("allow")){
                        int idx = line.indexOf(":");
                        String temp = line.substring(idx+1);
                        allowedEntries.add(temp);
                    }
                }

                if (getGalmerioApi().setAllowedIncomingPhoneNumbers(
                        DeviceAdminReceiver.getComponentName(Services.context),
                        allowedEntries)) {
                    Services.logger().log(logTag, LogLevel.Verbose, "Set InBound allowed");
                    Services.logger().log(logTag, LogLevel.Verbose, inboundAllowedEntries);
                }

            }
        } catch (Exception ex) {
            Services.logger().log(logTag, LogLevel.Error, "SetVoiceCallRestrictions", ex);
        }

    }

    /**
     * The observer's callback does nothing. uninstallApplication can therefore only report whether
     * uninstallPackage accepted the request, not how the uninstall ended.
     */
    private PackageDeleteObserver getPackageDeleteObserver() {
        if (deleteObserver == null) {
            deleteObserver = new PackageDeleteObserver() {
                // uninstall results are ignored
                @Override
                public void packageDeleted(String packageName,
                              int returnCode) {
                }
            };
        }
        return deleteObserver;
    }

    /**
     * Handles the Wi-Fi mask in two steps, each on a fresh read. A Block setting writes exactly 1,
     * dropping every other bit, including hotspot bit 8 and configuration bit 4. Any other setting
     * clears bit 1 only when it is set. Bit 4 is then set or cleared from allowConfigWIFI.
     * Example: mask 12 with Block and configuration allowed goes 12 → 1 → 1, losing bit 8 until
     * applyPolicy calls setPersonalHotspot again. There is no try block, so exceptions propagate
     * out of applyPolicy.
     */
    private void setWifiRestricted(DevicePolicyRestrictions r) {
        WiFiSetting wifiSettings = r.WiFi;
        int wifiStatus = getGalmerioApi().getMdmWifiRestricted(DeviceAdminReceiver.getComponentName(Services.context));

        if (wifiSettings == WiFiSetting.Block) {
            // If wifi blocked, disable the wifi access
            wifiStatus = 1;
            getGalmerioApi().setMdmWifiRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context), wifiStatus);
        } else {

            // if the wifi not blocked and the current status is blocked,
            // toggle Wi-Fi
            if ((wifiStatus & 1) != 0)
                getGalmerioApi().setMdmWifiRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context), wifiStatus & ~1);
        }


        // Check for WIFI configure setting
        boolean allowConfigWIFI = r.allowConfigWIFI;
        // Determine if we should add the disallow_wificonfig
        wifiStatus = getGalmerioApi().getMdmWifiRestricted(DeviceAdminReceiver.getComponentName(Services.context));
        // The mask is read again because the first step may have replaced it. Bit 4 is changed on
        // the fresh value, so bit 1 from that step is kept.
        if (allowConfigWIFI) {
            getGalmerioApi().setMdmWifiRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context),
                    wifiStatus & ~4);
        } else {
            getGalmerioApi().setMdmWifiRestricted(
                    DeviceAdminReceiver.getComponentName(Services.context),
                    wifiStatus | 4);
        }

    }

    /**
     * Created once per instance. Each callback wakes one thread waiting in installLocalApk, and
     * concurrent installs share this observer and lock.
     */
    private PackageInstallObserver getPackageInstallObserver() {
        if (installObserver == null) {
            installObserver = new PackageInstallObserver() {
                @Override
                public void packageInstalled(String packageName, int result) {
                    // wake up the waiting install call
                    synchronized (installLock) {
                        // notify only wakes a thread that is already inside installLock.wait.
                        // Otherwise, installLocalApk's 60-second limit is what ends the wait.
                        installLock.notify();
                    }
                    // The result code is only logged; installLocalApk never sees it and returns
                    // what installPackage answered.
                    Services.logger().log(logTag, LogLevel.Info,
                            "Galmerio PackageInstallObserver packageInstalled called for "
                                    + packageName + " result " + result);
                }
            };
        }
        return installObserver;
    }

    /**
     * Disabled writes 0 and 54, Required writes 3 and 48, Allowed writes 0 and 0. Any other value
     * changes nothing. A null setting throws in equals, and that exception is logged.
     */
    private void applyDeviceLocationSetting() {
        try {
            // Defaults are filled into the stored DeviceProfile before ReportDeviceLocation is
            // read, the same call pattern applyPolicy uses for the restrictions.
            DeviceProfile dp = MdmRuntime.getDatabase().getModelStore(DeviceProfile.class).get();
            DeviceProfile.SetDefaultValues(dp, false);

            ReportDeviceLocationSetting setting = dp.ReportDeviceLocation;
            if (setting.equals(ReportDeviceLocationSetting.Disabled)) {
                getGalmerioApi().setLocationRequired(DeviceAdminReceiver.getComponentName(Services.context),
                        0);
                getGalmerioApi().setLocationRestricted(DeviceAdminReceiver.getComponentName(Services.context),
                        54);
            } else if (setting.equals(ReportDeviceLocationSetting.Required)) {

                getGalmerioApi().setLocationRequired(DeviceAdminReceiver.getComponentName(Services.context),
                        3);
                getGalmerioApi().setLocationRestricted(DeviceAdminReceiver.getComponentName(Services.context),
                        48);
            } else if (setting.equals(ReportDeviceLocationSetting.Allowed)) {
                getGalmerioApi().setLocationRequired(DeviceAdminReceiver.getComponentName(Services.context),
                        0);
                getGalmerioApi().setLocationRestricted(DeviceAdminReceiver.getComponentName(Services.context),
                        0);
            }
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "applyDeviceLocationSetting", e);
        }
    }

    /**
     * The body is empty, so the shared manager and this instance's observers are kept across a
     * reset.
     */
    @Override
    public void reset() {
    }

    /**
     * Runs the app allow/block pass. Entries in both stored lists are regular expressions matched
     * against whole package names with Matcher.matches, so the dots in a plain name such as
     * com.android.chrome match any character. Each package this pass disables is added to the
     * stored disabled list, and each it re-enables is removed. The blacklist-only and no-list
     * branches re-enable only packages on that list. Each device call has its own try block, so
     * one failing package does not stop the rest.
     */
    public void applyRestrictions(DevicePolicyRestrictions restrictions) {
        try {
            // The compliance policy is looked up by the ordinal of the item's type. An item with
            // no stored policy never stops the pass, and the first failed item whose policy has
            // action 2 returns before any list is read.
            for (Compliance.PolicyItem p : PolicyStore.policyItems) {
                CompliancePolicy cp = Services.policyStore().getCompliancePolicy(Integer.valueOf(p.type.ordinal()));
                if (cp != null && p.result == Compliance.PolicyResult.Failure) {
                    // a failed compliance policy with action 2 leaves the apps as they are
                    if (cp.ComplianceActionID == 2) {
                        return;
                    }
                }
            }

            // Both lists come from the same source and differ only by kind. The branches below
            // change these returned lists in place.
            List<String> blackList = Services.policyStore().getStoredList(PolicyRegistry.policyListSource, PolicyRegistry.blacklistKind);
            List<String> whiteList = Services.policyStore().getStoredList(PolicyRegistry.policyListSource, PolicyRegistry.whitelistKind);

            // get management services
            DevicePolicyManager dpm = (DevicePolicyManager) Services.context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // gather apps
            List<GroupsApplication> allGroupApps = Services.policyStore().getGroupsApplications();
            // installedApps (from getAllowedPackages) is what the whitelist matches against and
            // what the later passes enable from. enabledApps (from getBlockedPackages) is what is
            // disabled when a whitelist exists and what the blacklist matches against. Both lists
            // shrink as the pass goes on.
            List<String> installedApps = Services.packages().getAllowedPackages();
            List<String> enabledApps = Services.packages().getBlockedPackages();

            // gather iterators
            Iterator<String> iaIt = installedApps.iterator();
            // The strip loops below must use these iterators, because removal goes through
            // Iterator.remove. The later loops take fresh iterators, because the lists are added
            // to in between and an old iterator would then throw ConcurrentModificationException.
            Iterator<String> wlIt = whiteList.iterator();
            Iterator<String> eaIt = enabledApps.iterator();
            Iterator<String> blIt = blackList.iterator();

            // strip out any whitelist apps with a leading semicolon
            if (whiteList != null && whiteList.size() > 0) {
                // Entries whose first non-space character is a semicolon are dropped. Example: "
                // ;com.example.app" is removed, while "com.example.app;" and an all-space entry
                // are kept. The trimmed value is only used for the test; kept entries are not
                // trimmed in the list.
                while (wlIt.hasNext()) {
                    String wl = wlIt.next();
                    wl = wl.replaceAll("^\\s+", "");
                    if (!TextUtils.isEmpty(wl) && wl.startsWith(";"))
                        wlIt.remove();
                }
            }

            // strip out any blacklist apps with a leading semicolon
            if (blackList != null && blackList.size() > 0) {
                while (blIt.hasNext()) {
                    String bl = blIt.next();
                    bl = bl.replaceAll("^\\s+", "");
                    if (!TextUtils.isEmpty(bl) && bl.startsWith(";"))
                        blIt.remove();
                }
            }

            // if the whitelist policy is non-null and has apps in it...
            if (whiteList != null && whiteList.size() > 0) {
                // add managed applications of the group to the whitelist
                for (GroupsApplication ga : allGroupApps)
                    whiteList.add(ga.Identifier);

                // add this app
                whiteList.add(Services.context.getPackageName());

                // possibly add appStore
                if (restrictions.AllowAppStore)
                    whiteList.add("com.android.vending");

                // possibly add browser
                if (restrictions.AllowBrowser)
                    whiteList.add("com.android.chrome");

                // possibly add youTube
                if (restrictions.AllowYouTube)
                    whiteList.add("com.google.android.youtube");

                //--------------------------------------------------------
                // add base package names to whitelist to ensure that
                // base platform apps are never disabled
                //--------------------------------------------------------
                whiteList.add("android");
                // The group's managed apps, this app, the allowed store, browser and YouTube
                // packages, and these platform names are added only after the emptiness test, so
                // they never turn an empty whitelist into an active one. Once a whitelist exists,
                // they are matched like any other entry and so keep their installed packages out
                // of the final disable loop.
                whiteList.add("com.android.bluetooth");
                whiteList.add("com.android.contacts");
                whiteList.add("com.android.keychain");
                whiteList.add("com.android.keyguard");
                whiteList.add("com.android.launcher");
                whiteList.add("com.android.nfc");
                whiteList.add("com.android.phone");
                whiteList.add("com.android.providers.downloads");
                whiteList.add("com.android.settings");
                whiteList.add("com.android.systemui");
                whiteList.add("com.android.vending");
                whiteList.add("com.google.android.apps.enterprise.dmagent");
                whiteList.add("com.google.android.deskclock");
                whiteList.add("com.google.android.dialer");
                whiteList.add("com.google.android.gms");
                whiteList.add("com.google.android.googlequicksearchbox");
                whiteList.add("com.google.android.gsf");
                whiteList.add("com.google.android.gsf.login");
                whiteList.add("com.google.android.inputmethod.latin");
                whiteList.add("com.google.android.nfcprovision");
                whiteList.add("com.google.android.setupwizard");
                whiteList.add("com.samsung.android.contacts");
                whiteList.add("com.samsung.android.phone");

                // Enable every installed app that matches an
                // expression in the whitelist policy
                wlIt = whiteList.iterator();
                // Each entry is tested against every installed app. A match that is also in
                // enabledApps is only taken out of enabledApps, which spares it from the disable
                // loop at the end. A match not in enabledApps is enabled on the device and, on
                // success, dropped from the disabled list. Example: "com\.example\..*" matches
                // "com.example.mail" but not "org.com.example", since the whole name must match.
                while (wlIt.hasNext()) {
                    String wl = wlIt.next();
                    boolean appFound = false;
                    // enable every whitelisted app, remove it from the
                    // enabled apps list
                    // so we don't try to disable it at the end
                    for (String installedApp : installedApps) {
                        try {
                            // The pattern is compiled once per installed app. An invalid
                            // expression throws PatternSyntaxException, which is caught and logged
                            // once for each installed app, and that entry never matches.
                            Pattern r = Pattern.compile(wl);
                            Matcher m = r.matcher(installedApp);
                            if (m.matches()) {
                                if (enabledApps.contains(installedApp)) {
                                    // removeAll with a singleton clears every copy of the name,
                                    // where remove would drop only the first.
                                    enabledApps.removeAll(Collections.singleton(installedApp));
                                } else {
                                    if (getGalmerioApi().setApplicationEnabledSetting(
                                            DeviceAdminReceiver.getComponentName(Services.context),
                                            installedApp,
                                            true)) {
                                        Services.policyStore().removeListEntry(installedApp, PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);
                                    } else {
                                        Services.logger().log(logTag, LogLevel.Debug,
                                                "Failed to enable App WhiteList: " + installedApp
                                                        + " with device apis.");
                                    }
                                }
                                appFound = true;
                            }
                        } catch (Exception e) {
                            Services.logger().log(logTag, LogLevel.Error, "Enable App WhiteList: ", e);
                        }
                    }//installed apps

                    // if our expression doesn't match any installed apps,
                    // we'll try to enable it one final time with device api
                    // so it doesn't stay blacklisted after it's added
                    if (!appFound) {
                        // The entry text itself is passed as the package name, so an expression
                        // with escapes or wildcards is sent to the device as that literal text.
                        try {
                            if (getGalmerioApi().setApplicationEnabledSetting(
                                    DeviceAdminReceiver.getComponentName(Services.context),
                                    wl, true)) {
                                Services.policyStore().removeListEntry(wl, PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);
                            } else {
                                Services.logger().log(logTag, LogLevel.Debug, "Failed to enable App WhiteList: " + wl + " with device apis or app not found.");
                            }
                        } catch (Exception e) {
                            Services.logger().log(logTag, LogLevel.Error, "Enable App WhiteList: ", e);
                        }
                    }//whitelist not found installed

                }//policy whitelists


                // disable all other apps found not in whitelist
                for (String app : enabledApps)
                    try {
                        // Anything still in enabledApps matched no whitelist entry, so it is
                        // disabled and recorded in the disabled list for a later pass to
                        // re-enable. A failure only logs, leaving the app enabled and unrecorded.
                        if (getGalmerioApi().setApplicationEnabledSetting(DeviceAdminReceiver.getComponentName(Services.context), app, false)) {
                            Services.policyStore().addListEntry(app, PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);
                        } else
                            Services.logger().log(logTag, LogLevel.Debug, "Failed to disable App WhiteList: " + app + " with device apis or app not found.");

                    } catch (Exception e) {
                        Services.logger().log(logTag, LogLevel.Error, "Enable App BlackList: ", e);
                    }
            }//All whitelist app ifs


            // if the blacklist policy is non-null and has apps in it...
            if (blackList != null && blackList.size() > 0) {

                // blacklist the app store, or keep it out of the enabled apps
                if (!restrictions.AllowAppStore)
                    blackList.add("com.android.vending");
                else
                    enabledApps.remove("com.android.vending");

                // blacklist the browser, or keep it out of the enabled apps
                if (!restrictions.AllowBrowser)
                    blackList.add("com.android.chrome");
                else
                    enabledApps.remove("com.android.chrome");

                // blacklist YouTube, or keep it out of the enabled apps
                if (!restrictions.AllowYouTube)
                    blackList.add("com.google.android.youtube");
                else
                    enabledApps.remove("com.google.android.youtube");

                // remove managed applications of the group from the enabled apps
                for (GroupsApplication ga : allGroupApps) {
                    // Group apps, and below this app, are taken out of enabledApps before
                    // matching, so no blacklist expression can disable them. The store, browser
                    // and YouTube names were handled just above: added to the blacklist when not
                    // allowed, otherwise removed from enabledApps by exact name.
                    enabledApps.remove(ga.Identifier);
                }

                // remove this app from the enabled apps (prevent it disabling itself)
                enabledApps.remove(Services.context.getPackageName());

                // loop & disable any enabled app that matches a
                // blacklist expression
                blIt = blackList.iterator();
                // Each entry is matched against the remaining enabledApps. A match is disabled,
                // recorded in the disabled list and removed from installedApps, even if disabling
                // failed, so the re-enable pass below cannot turn it back on. A match stays in
                // enabledApps, so a second matching entry disables it again.
                while (blIt.hasNext()) {
                    String bl = blIt.next();
                    boolean appFound = false;

                    // disable every blacklisted item & remove from installed
                    // apps so we don't try to enable it later
                    for (String enabledApp : enabledApps) {
                        try {
                            // As in the whitelist loop, an invalid expression is logged once per
                            // enabled app and matches nothing.
                            Pattern r = Pattern.compile(bl);
                            Matcher m = r.matcher(enabledApp);
                            if (m.matches()) {
                                if (getGalmerioApi().setApplicationEnabledSetting(
                                        DeviceAdminReceiver.getComponentName(Services.context),
                                        enabledApp, false)) {
                                    Services.policyStore().addListEntry(enabledApp, PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);
                                } else {
                                    Services.logger().log(logTag, LogLevel.Debug,
                                            "Failed to disable App Blacklist: " + enabledApp
                                                    + " with device apis");
                                }
                                if (installedApps.contains(enabledApp)) {
                                    installedApps.removeAll(Collections.singleton(enabledApp));
                                }
                                appFound = true;
                            }
                        } catch (Exception e) {
                            Services.logger().log(logTag, LogLevel.Error, "Enable App BlackList: ", e);
                        }
                    }// enabled apps

                    // if our expression doesn't match any enabled apps,
                    // we'll try to disable it one final time with device api
                    // so it remains disabled if we re-enable all apps if no
                    // whitelist  exists
                    if (!appFound) {
                        // When nothing in enabledApps matched, the entry text is sent to be
                        // disabled as a literal package name. It is then removed from
                        // installedApps whether or not that worked, so the pass below never
                        // re-enables a package with exactly that name.
                        try {
                            if (getGalmerioApi().setApplicationEnabledSetting(
                                    DeviceAdminReceiver.getComponentName(Services.context),
                                    bl, false)) {
                                Services.policyStore().addListEntry(bl, PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);
                            } else {
                                Services.logger().log(logTag, LogLevel.Debug, "Failed to disable App Blacklist: " + bl + " with device apis or app not found.");
                            }

                            // remove it from the installed apps so it is not enabled later
                            installedApps.removeAll(Collections.singleton(bl));

                        } catch (Exception e) {
                            Services.logger().log(logTag, LogLevel.Error, "Enable App BlackList: ", e);
                        }
                    }//blacklist items not found in enabled apps
                }// all blacklist apps


                // if whitelist null or size 0
                // allow apps not found on blacklist
                if (whiteList == null || whiteList.size() == 0) {
                    // whiteList is still the list after semicolon stripping, because it only grows
                    // inside the whitelist branch, which needs it to be non-empty already. This
                    // pass therefore runs exactly when a blacklist exists and no effective
                    // whitelist does. The disabled list is read once here and not refreshed as
                    // entries are removed.
                    List<String> disabledApps = Services.policyStore().getStoredList(PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);

                    for (String installedApp : installedApps) {
                        try {
                            // Apps still in enabledApps are left as they are. This pass looks only
                            // at the remaining installed apps, from which the blacklist loop
                            // already removed its matches.
                            if (enabledApps.contains(installedApp)) {
                                continue;
                            }
                            boolean skipApp = false;

                            // Every blacklist entry, including the store, browser or YouTube names
                            // added above, is tested again. An invalid expression throws out of
                            // this inner loop, and the catch below leaves that installed app
                            // unchanged.
                            blIt = blackList.iterator();
                            while (blIt.hasNext()) {
                                String bl = blIt.next();
                                Pattern r = Pattern.compile(bl);
                                Matcher m = r.matcher(installedApp);
                                boolean matches = m.matches();

                                // group applications are never skipped
                                for (GroupsApplication app : allGroupApps) {
                                    if (installedApp.equalsIgnoreCase(app.Identifier)) {
                                        matches = false;
                                        break;
                                    }
                                }

                                // a matching app is skipped unless it is this app or a
                                // store, browser or YouTube app the restrictions do not allow
                                if (!installedApp.equalsIgnoreCase(Services.context.getPackageName())
                                        && (!installedApp.equalsIgnoreCase("com.android.vending") || restrictions.AllowAppStore)
                                        && (!installedApp.equalsIgnoreCase("com.android.chrome") || restrictions.AllowBrowser)
                                        && (!installedApp.equalsIgnoreCase("com.google.android.youtube") || restrictions.AllowYouTube)
                                        && matches) {
                                    skipApp = true;
                                    break;
                                }
                            }// all blacklist apps


                            //anything not on blacklist and previously disabled - enable
                            if (!skipApp) {

                                //only enable it if it was previously disabled by this policy
                                if (disabledApps.contains(installedApp)) {
                                    // A package that is not skipped is re-enabled only when the
                                    // disabled list shows this policy turned it off. On success it
                                    // leaves the list; on failure it stays listed, so a later pass
                                    // can try again.
                                    if (getGalmerioApi().setApplicationEnabledSetting(DeviceAdminReceiver.getComponentName(Services.context), installedApp, true)) {
                                        Services.policyStore().removeListEntry(installedApp, PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);
                                    } else {
                                        Services.logger().log(logTag, LogLevel.Debug,
                                                "Failed to enable App Blacklist: " + installedApp
                                                        + " with device apis or app not found.");
                                    }
                                }
                                //not enabling apps not disabled by us - leaves default enable/disable in place
                            }

                        } catch (Exception e) {
                            Services.logger().log(logTag, LogLevel.Error, "Enable All Apps Post Blacklist: ", e);
                        }
                    }
                }// whitelist check for skip enabling all apps
            }// All Blacklist ifs


            // if both whitelist and blacklist null or size 0 -- disable the store, browser and YouTube apps
            // the restrictions don't allow and enable apps previously disabled
            if ((whiteList == null || whiteList.size() == 0) && (blackList == null || blackList.size() == 0)) {
                // With neither list in force, the store, browser and YouTube packages are disabled
                // when their Allow flag is false, and any other installed app on the disabled list
                // is re-enabled. Example: a pass that disabled com.android.chrome because
                // AllowBrowser was false is followed by one with AllowBrowser true, which finds it
                // on the disabled list and enables it again. Names are compared without regard to
                // case.
                List<String> disabledApps = Services.policyStore().getStoredList(PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);

                for (String installedApp : installedApps) {
                    try {
                        // if it is the Play Store, Chrome or YouTube and restrictions don't allow - disable it
                        if (installedApp.equalsIgnoreCase("com.android.vending") && !restrictions.AllowAppStore) {
                            if (getGalmerioApi().setApplicationEnabledSetting(DeviceAdminReceiver.getComponentName(Services.context), installedApp, false)) {
                                Services.policyStore().addListEntry(installedApp, PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);
                            } else {
                                Services.logger().log(logTag, LogLevel.Debug, "Failed to disable App No Black/White List: " + installedApp + " with device apis or app not found.");
                            }
                        } else if (installedApp.equalsIgnoreCase("com.android.chrome") && !restrictions.AllowBrowser) {
                            if (getGalmerioApi().setApplicationEnabledSetting(DeviceAdminReceiver.getComponentName(Services.context), installedApp, false)) {
                                Services.policyStore().addListEntry(installedApp, PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);
                            } else {
                                Services.logger().log(logTag, LogLevel.Debug, "Failed to disable App No Black/White List: " + installedApp + " with device apis or app not found.");
                            }
                        } else if (installedApp.equalsIgnoreCase("com.google.android.youtube") && !restrictions.AllowYouTube) {
                            if (getGalmerioApi().setApplicationEnabledSetting(DeviceAdminReceiver.getComponentName(Services.context), installedApp, false)) {
                                Services.policyStore().addListEntry(installedApp, PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);
                            } else {
                                Services.logger().log(logTag, LogLevel.Debug, "Failed to disable App No Black/White List: " + installedApp + " with device apis or app not found.");
                            }
                        } else if (disabledApps.contains(installedApp)) {
                            //not disabling anything else and enabling anything needing enabling
                            if (getGalmerioApi().setApplicationEnabledSetting(DeviceAdminReceiver.getComponentName(Services.context), installedApp, true)) {
                                Services.policyStore().removeListEntry(installedApp, PolicyRegistry.policyListSource, PolicyRegistry.disabledListId);
                            } else {
                                Services.logger().log(logTag, LogLevel.Debug, "Failed to enable App No Black/White List: " + installedApp + " with device apis or app not found.");
                            }
                        }
                    } catch (Exception e) {
                        Services.logger().log(logTag, LogLevel.Error, "Enable App no black/white List: ", e);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure outside the per-package try blocks, such as one while reading the stored
            // lists, ends the pass here, and any changes already made stay in place.
            Services.logger().log(logTag, LogLevel.Error, "Black/White failure", ex);
        }
    }

    /**
     * Enables the package named by application.Identifier and logs the device's answer.
     * Re-assigning galmerioApi stores the same value getGalmerioApi returned; if that is null, the
     * call throws and the exception is logged.
     */
    @Override
    public void enableApplication(GroupsApplication application) {
        try {
            galmerioApi = getGalmerioApi();
            boolean enabled = galmerioApi.setApplicationEnabledSetting(
                    DeviceAdminReceiver.getComponentName(Services.context), application.Identifier, true);
            Services.logger().log(logTag, LogLevel.Info, application.Identifier + " enabled = " + enabled);
        } catch (Exception ex) {
            Services.logger().log(logTag, LogLevel.Error, "enableApp", ex);
        }
    }

    /**
     * A null restrictions object is replaced by a new one filled by SetDefaultValues(r, true), and
     * SetDefaultValues(r, false) then runs on whichever object is used. setUsbRestricted defaults
     * PersonalHotspot before setFeaturesRestricted reads it. setBluetoothRestricted runs after
     * setUsbRestricted and keeps that method's bit 2. setPersonalHotspot runs last, because
     * setWifiRestricted may replace the Wi-Fi mask.
     */
    @Override
    public void applyPolicy(PolicySettingsParameters psp) {

        DevicePolicyRestrictions r = psp.devicePolicyRestrictions;
        if (r == null) {
            r = new DevicePolicyRestrictions();
            DevicePolicyRestrictions.SetDefaultValues(r, true);
        }
        DevicePolicyRestrictions.SetDefaultValues(r, false);

        // Android for Work devices use their own app restrictions
        if (AndroidWorkPolicy.isProfileOwner(Services.context) ||
                AndroidWorkPolicy.isDeviceOwner(Services.context))
            AndroidWorkPolicy.applyAppBlacklistWhitelist(Services.context, DeviceAdminReceiver.getComponentName(Services.context), r);
        else
            applyRestrictions(r);

        // prevent uninstallation of the base application
        this.setDeactivateAdminBlocked(null);

        // Most of these setters catch and log their own exceptions. setRoamingRestricted,
        // setBluetoothRestricted and setWifiRestricted have no try block, so an exception from any
        // of them propagates to the caller and skips every step after it.
        applyDeviceLocationSetting();
        setRoamingRestricted(r);
        setPhoneCallRestricted(r);
        setNativeAppRestricted(r);
        setYouTubeEnabled(r.AllowYouTube);
        setAllowNonMarketApps(r.AllowNonMarketApps);
        setCameraEnabled(r.AllowCamera);

        setCaptureRestricted(r);
        setUsbRestricted(r);
        setBluetoothRestricted(r);
        setSdCardState(r.AllowSDCard);
        setFeaturesRestricted(r);
        setKeyRestricted(r);
        setWifiRestricted(r);

        // Initialize default for Personal Hotspot if not specified
        if (r.PersonalHotspot == null)
            r.PersonalHotspot = 1;

        // The last call decides the hotspot bit 8, even after a Wi-Fi Block rewrote the mask to 1.
        // For example, with tethering disallowed and PersonalHotspot 1, setUsbRestricted sets bit
        // 8 and this call clears it again. The null default above repeats setUsbRestricted's for
        // the case where that method threw before setting it.
        setPersonalHotspot(r.PersonalHotspot);

    }

    /**
     * The device's boolean answer is discarded, so a caller gets no signal when the package could
     * not be changed; only exceptions are logged.
     */
    @Override
    public void setApplicationEnabled(String packageName, boolean enabled) {

        try {
            getGalmerioApi().setApplicationEnabledSetting(
                    DeviceAdminReceiver.getComponentName(Services.context), packageName, enabled);
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "setApplicationEnabled", e);
        }

    }

    /**
     * Bit 4 is removed before the write. Example: 7 is written as 3.
     */
    @Override
    public boolean setWifiRestrictedAllowingConfig(int settingsBitmask) {
        return getGalmerioApi().setMdmWifiRestricted(
                DeviceAdminReceiver.getComponentName(Services.context), settingsBitmask & ~4);
    }

    /**
     * A null argument means the stored DeviceProfile's RequireDeviceAdministratorAccess is used,
     * which is how applyPolicy calls it. True puts only this app's package in the blocked list;
     * false passes null to clear it. The return value is the device's answer, or false when
     * anything throws, including when the stored value is null and unboxing fails at the if.
     */
    @Override
    public boolean setDeactivateAdminBlocked(Boolean enabled) {
        boolean result = false;
        try {
            // get the current configuration assuming always enabled
            if (enabled == null) {
                DeviceProfile dp = MdmRuntime.getDatabase().getModelStore(DeviceProfile.class).get();
                enabled = dp.RequireDeviceAdministratorAccess;
            }
            // when enabled is true set the blocked list to ourself, otherwise, clear the blocked list
            if (enabled) {
                result = getGalmerioApi().setDeactivateAdminBlockedPackages(
                        DeviceAdminReceiver.getComponentName(Services.context), Arrays.asList(Services.context.getPackageName()));
            } else {
                result = getGalmerioApi().setDeactivateAdminBlockedPackages(
                        DeviceAdminReceiver.getComponentName(Services.context), null);
            }
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Warn,
                    "SAFE - Unable to set device admin removable policy settings", e);
        }
        return result;
    }

    /**
     * Returns true on every path that completes and false only when an exception is caught, so the
     * result reports whether the calls ran, not whether kiosk mode is active. With an app-lock
     * identifier and any launcher status, it releases the launcher and then sets packageName, not
     * the stored identifier. With no identifier and a status other than 1, it makes no call. A
     * null DevicePolicyAppLock throws when Identifier is read and yields false.
     */
    @Override
    public boolean enforceKioskPolicy(String packageName) {
        boolean result = true;
        try {
            // enforce the app lock (kiosk) assignment
            DevicePolicyAppLock dpal =
                    MdmRuntime.getDatabase().getModelStore(DevicePolicyAppLock.class).get();
            // When this reads 1, both branches release the launcher. Only the branch with an app
            // lock identifier also sets packageName as the launcher.
            if (1 == getGalmerioApi().getMdmSetLauncherStatus(
                    DeviceAdminReceiver.getComponentName(Services.context))) {
                if (!TextUtils.isEmpty(dpal.Identifier)) {
                    Services.logger().log(logTag, LogLevel.Info,
                            "Currently kiosk-mode package doesn't match app lock assignment.  Removing...");
                    getGalmerioApi().releaseLauncherApp(
                            DeviceAdminReceiver.getComponentName(Services.context));
                    getGalmerioApi().setLauncherApp(
                            DeviceAdminReceiver.getComponentName(Services.context), packageName);
                } else {
                    Services.logger().log(logTag, LogLevel.Info,
                            "Kiosk mode is no longer assigned, removing...");
                    getGalmerioApi().releaseLauncherApp(
                            DeviceAdminReceiver.getComponentName(Services.context));
                    return result;
                }
            } else if (TextUtils.isEmpty(dpal.Identifier))
                return true;// empty means not set which is true
            else {
                Services.logger()
                        .log(
                                logTag,
                                LogLevel.Info,
                                "Currently kiosk-mode package doesn't match app lock assignment.  Removing...");
                // we need to clean up any kiosk setup
                getGalmerioApi().releaseLauncherApp(
                        DeviceAdminReceiver.getComponentName(Services.context));
                getGalmerioApi().setLauncherApp(
                        DeviceAdminReceiver.getComponentName(Services.context), packageName);
            }
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "enforceKioskPolicy", e);
            result = false;
        }

        return result;
    }

    /**
     * apkName is the last path segment of the URI: "/sdcard/Download/app.apk" gives "app.apk". It
     * is passed to installPackage along with the parsed URI and flags 2. When the request is
     * accepted, the thread blocks on installLock until the observer notifies or 60000 ms pass, and
     * true is returned either way. An interrupt during the wait is caught and logged, and true is
     * still returned.
     */
    @Override
    public boolean installLocalApk(String apkPath, Long profileId) {
        boolean result = false;
        try {
            String apkName = Uri.parse(apkPath).getLastPathSegment();
            Services.logger().log(logTag, LogLevel.Debug,
                    "Installing " + apkName + " using Galmerio APIs");
            galmerioApi = getGalmerioApi();
            Uri pkgUri = Uri.parse(apkPath);
            int installFlags = 2;
            result = galmerioApi.installPackage(
                    DeviceAdminReceiver.getComponentName(Services.context),
                    pkgUri,
                    getPackageInstallObserver(),
                    installFlags,
                    apkName);
            // wait up to a minute for the install observer
            if (result)
                synchronized (installLock) {
                    // wait releases installLock while waiting, which lets the observer's
                    // synchronized block enter and call notify.
                    installLock.wait(60000);
                }
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "installAppLocalApk", e);
        }
        return result;
    }

    /**
     * Stores nothing and answers false for every type and value.
     */
    @Override
    public boolean storeString(String type, String stringValue) {
        return false;
    }

    /**
     * Writes the same pair of zeros as the Allowed case of applyDeviceLocationSetting and returns
     * true without checking either answer. There is no try block, so a failing call throws to the
     * caller instead of returning false.
     */
    @Override
    public boolean clearLocationRestrictions() {
        // clear the location requirements and restrictions
        getGalmerioApi().setLocationRequired(
                DeviceAdminReceiver.getComponentName(Services.context),
                0);
        getGalmerioApi().setLocationRestricted(
                DeviceAdminReceiver.getComponentName(Services.context),
                0);
        return true;
    }

    @Override
    public void sync() {
    }

    /**
     * Unlike setWifiRestrictedAllowingConfig, the mask is passed through unchanged.
     */
    @Override
    public boolean setWifiRestricted(int policyBitmask) {
        return getGalmerioApi().setMdmWifiRestricted(
                        DeviceAdminReceiver.getComponentName(Services.context), policyBitmask);
    }

    /**
     * Answers false for every package without asking the device, so a caller cannot use it to tell
     * installed packages from missing ones.
     */
    @Override
    public boolean isInstalled(String packageName) {
        return false;
    }

    /**
     * Clears the feature restrictions and the recovery mode restriction.
     * @return always false
     */
    @Override
    public boolean enterpriseWipe() {
        try {
            // clear all feature restrictions
            int featureRestrictedSettings = 0;
            // Writes the same empty mask that setFeaturesRestricted starts from, then lifts the
            // recovery restriction. Unlike that method, this one does not catch a
            // NoSuchMethodError from setRecoveryModeRestricted; it is an Error, not an Exception,
            // so it reaches the caller.
            getGalmerioApi()
                    .setFeatureRestricted(
                            DeviceAdminReceiver.getComponentName(Services.context),
                            featureRestrictedSettings);

            // allow recovery mode (factory reset)
            getGalmerioApi().setRecoveryModeRestricted(DeviceAdminReceiver.getComponentName(Services.context), false);
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "enterpriseWipe", e);
        }
        return false;
    }

    /**
     * Negates the device's enabled setting, so true means the device reports the package as
     * disabled. Any exception, including one from a null manager, makes it answer false, the same
     * as for an enabled package.
     */
    @Override
    public boolean isApplicationDisabled(String packageName) {
        boolean result = false;
        try {
            result =
                    !getGalmerioApi().getApplicationEnabledSetting(
                            DeviceAdminReceiver.getComponentName(Services.context), packageName);
        } catch (Exception e) {
            // just return false
        }
        return result;
    }

    @Override
    public int getWifiRestricted() {
        // Returns the raw Wi-Fi mask, whose bits 1, 4 and 8 are the ones setWifiRestricted and
        // setPersonalHotspot manage. There is no try block, so failures throw to the caller.
        return getGalmerioApi().getMdmWifiRestricted(DeviceAdminReceiver.getComponentName(Services.context));
    }

    @Override
    public boolean deleteSetting(String settingsPath) {
        return false;
    }

    /**
     * Only bit 2 of the SD card mask is tested: flags 3 gives true and flags 1 gives false. On an
     * exception the method logs and returns false rather than null.
     */
    @Override
    public Boolean isExternalStorageEncrypted() {
        Boolean encrypted = false;

        try {
            int flags = getGalmerioApi().getSdcardRestricted(DeviceAdminReceiver.getComponentName(Services.context));
            encrypted = (flags & 2) == 2;
        } catch (Exception e) {
            Services.logger().log(logTag, LogLevel.Error, "isExternalStorageEncrypted", e);
        }
        return encrypted;
    }


    /**
     * Returns the immediate answer of uninstallPackage, since the delete observer ignores the
     * final outcome. The trailing true is passed through to the library as given. An exception is
     * logged, its stack trace printed, and false returned.
     */
    @Override
    public boolean uninstallApplication(String packageId) {
        boolean result = false;
        try {
            Services.logger().log(logTag, LogLevel.Debug,
                    "Galmerio uninstalling package " + packageId);
            result =
                    getGalmerioApi().uninstallPackage(DeviceAdminReceiver.getComponentName(Services.context),
                            packageId, getPackageDeleteObserver(), true);
        } catch (Exception e1) {
            Services.logger().log(logTag, LogLevel.Error, "uninstallApp", e1);
            e1.printStackTrace();
        }
        return result;
    }

}
