/*
 * Carries a VPN profile's settings across a binder call as a Parcelable. writeToParcel writes the
 * fields one after another, and the private Parcel constructor, reached through CREATOR, reads
 * them back in exactly the same order and with the same types, because a Parcel stores no field
 * names. Adding, removing or reordering a field must be done at the same position in both methods,
 * or every later field is read from the wrong bytes.
 */
package com.galmerio.mdm;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnProfile implements Parcelable {
    /**
     * The Android framework looks this field up by name when it unparcels the class. newArray only
     * builds an empty array of the requested size for typed array reads.
     */
    public static final Parcelable.Creator<VpnProfile> CREATOR = new Parcelable.Creator<VpnProfile>() {

        @Override // android.os.Parcelable.Creator
        public VpnProfile createFromParcel(Parcel in) {
            return new VpnProfile(in);
        }

        @Override // android.os.Parcelable.Creator
        public VpnProfile[] newArray(int size) {
            return new VpnProfile[size];
        }
    };
    /**
     * These initial values are replaced, because the only constructor assigns every field from the
     * parcel.
     */
    private int authMethod = 0;
    private int authType = 0;
    private byte[] caCertificate;
    private String caCertificateAlias;
    private String displayName;
    private String dnsServer;
    private int encryption = 4;
    private String groupName;
    private String identifier;
    private int ikeVersion = 0;
    private boolean ipsecEnabled = false;
    private int ipsecMode = 1;
    private String ipsecIdentifier;
    private boolean l2tpSecretEnabled = true;
    private String localAddress;
    private boolean mppeEnabled = true;
    private String password;
    private String presharedKey;
    private int proxyMode = 0;
    private int proxyType = 0;
    private String realm;
    private String searchDomain;
    private String serverAddress;
    private String serverCertificateAlias;
    private String username;
    private byte[] userCertificate;
    private String userCertificateAlias;
    private String profileId;
    private int vpnType = 0;

    private VpnProfile(Parcel in) {
        this.serverAddress = in.readString();
        this.username = in.readString();
        this.password = in.readString();
        this.groupName = in.readString();
        this.presharedKey = in.readString();
        this.vpnType = in.readInt();
        this.dnsServer = in.readString();
        this.searchDomain = in.readString();
        this.localAddress = in.readString();
        // Any byte other than 1 reads as false, and writeToParcel writes only 1 or 0.
        this.mppeEnabled = in.readByte() == 1;
        this.caCertificateAlias = in.readString();
        this.userCertificateAlias = in.readString();
        this.serverCertificateAlias = in.readString();
        this.identifier = in.readString();
        this.realm = in.readString();
        this.displayName = in.readString();
        this.authMethod = in.readInt();
        // createByteArray gives null when the writer passed a null array, so a missing certificate
        // comes back as null rather than as an empty array.
        this.caCertificate = in.createByteArray();
        this.ipsecIdentifier = in.readString();
        this.userCertificate = in.createByteArray();
        this.profileId = in.readString();
        this.proxyType = in.readInt();
        this.ipsecMode = in.readInt();
        this.proxyMode = in.readInt();
        this.l2tpSecretEnabled = in.readByte() == 1;
        this.ipsecEnabled = in.readByte() == 1;
        this.ikeVersion = in.readInt();
        this.encryption = in.readInt();
        this.authType = in.readInt();
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.serverAddress);
        out.writeString(this.username);
        out.writeString(this.password);
        out.writeString(this.groupName);
        out.writeString(this.presharedKey);
        out.writeInt(this.vpnType);
        out.writeString(this.dnsServer);
        out.writeString(this.searchDomain);
        out.writeString(this.localAddress);
        out.writeByte((byte) (this.mppeEnabled ? 1 : 0));
        out.writeString(this.caCertificateAlias);
        out.writeString(this.userCertificateAlias);
        out.writeString(this.serverCertificateAlias);
        out.writeString(this.identifier);
        out.writeString(this.realm);
        out.writeString(this.displayName);
        out.writeInt(this.authMethod);
        out.writeByteArray(this.caCertificate);
        out.writeString(this.ipsecIdentifier);
        out.writeByteArray(this.userCertificate);
        out.writeString(this.profileId);
        out.writeInt(this.proxyType);
        out.writeInt(this.ipsecMode);
        out.writeInt(this.proxyMode);
        out.writeByte((byte) (this.l2tpSecretEnabled ? 1 : 0));
        out.writeByte((byte) (this.ipsecEnabled ? 1 : 0));
        out.writeInt(this.ikeVersion);
        out.writeInt(this.encryption);
        out.writeInt(this.authType);
    }
}
