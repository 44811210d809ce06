/*
 * Holds one remote command and its outcome, with fields defaulting to empty strings and false so
 * that a new instance has no nulls. With Gson, type is read from the string codes in
 * @SerializedName, so "15" becomes LockDevice. fromInteger maps the same numbers given as ints and
 * returns Unknown for any code it does not list, such as 2.
 */
package com.pelvatix.common;

import com.google.gson.annotations.SerializedName;

public class RemoteCommand {
    public String message = "";
    public RemoteCommand.CommandType type = RemoteCommand.CommandType.Unknown;
    public String payload = "";
    public boolean success = false;
    public String error = "";

    public enum CommandType {
        @SerializedName("-1") Unknown(-1),
        @SerializedName("1") EraseDevice(1),
        @SerializedName("15") LockDevice(15),
        @SerializedName("16") RefreshData(16),
        @SerializedName("20") UnenrollDevice(20),
        @SerializedName("28") RequestLogFiles(28),
        @SerializedName("30") SetLogLevel(30),
        @SerializedName("39") DeleteCameraContent(39),
        @SerializedName("42") RequestPasscodeReset(42),
        @SerializedName("1007") ContainerSetPortalEncryptionKey(1007);

        /**
         * Equals the serialized code, so fromInteger(c.getValue()) returns c for every constant,
         * Unknown included, because -1 falls through to the default branch.
         */
        private int value;

        private CommandType(int value) {
            this.value = value;
        }

        public static RemoteCommand.CommandType fromInteger(int value) {
            switch(value) {
                case 1:
                    return EraseDevice;
                case 15:
                    return LockDevice;
                case 16:
                    return RefreshData;
                case 20:
                    return UnenrollDevice;
                case 28:
                    return RequestLogFiles;
                case 30:
                    return SetLogLevel;
                case 39:
                    return DeleteCameraContent;
                case 42:
                    return RequestPasscodeReset;
                case 1007:
                    return ContainerSetPortalEncryptionKey;
                default:
                    return Unknown;
            }
        }

        public int getValue() {
            return this.value;
        }
    }
}
