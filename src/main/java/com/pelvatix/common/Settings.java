/*
 * Exposes named settings as typed entries backed by a table map taken from the policy registry's
 * storage for this class. The constructor reflects over its own public fields and gives each one
 * an entry, with the field's type argument as the value class. Reads and writes on any entry then
 * go through that one shared map.
 */
package com.pelvatix.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class Settings extends TableStorage.BaseModel {
  public SettingEntry<Boolean> AuthRequired;
  public SettingEntry<String> GoogleUserID;
  public SettingEntry<String> CompanyAccountIdentifier;
  public SettingEntry<String> CompanyName;
  public SettingEntry<String> EncryptionKey;
  public SettingEntry<Boolean> HasInitialized;
  public SettingEntry<Boolean> KnoxAssigned;
  public SettingEntry<String> SamsungKnoxLicenseKey;
  public SettingEntry<String> GMPEmailAccount;
  public SettingEntry<Boolean> KNOXActivationPending;
  public SettingEntry<Boolean> PurposeDeviceBuild;
  public SettingEntry<Boolean> AndroidWorkEnabled;
  public SettingEntry<String> AndroidWorkDomain;
  public SettingEntry<Boolean> RegistrationAttempted;
  public SettingEntry<Boolean> AndroidWorkUserCreated;
  public SettingEntry<Long> AFWAppManageLastCalled;
  public SettingEntry<Boolean> SAFEActivated;
  public SettingEntry<Boolean> SAFEPending;
  public SettingEntry<String> GCMRegistrationID;
  public SettingEntry<String> ConfigVersionKey;
  public SettingEntry<String> GCMProjectID;
  public SettingEntry<String> VerizonNetworkPassword;
  public SettingEntry<String> ApplicationInstallUUID;
  public SettingEntry<String> RovaPortalServerList;
  public SettingEntry<String> RovaPortalPassword;
  public SettingEntry<String> RovaPortalUserID;
  public SettingEntry<Boolean> EnrollmentPolicyResult;
  public SettingEntry<String> EnrollmentPolicyMessage;
  public SettingEntry<String> UpdateConfigurationIntervalInHours;

  public Settings() throws IllegalAccessException {
    // Creates an entry for every public SettingEntry field, keyed by the field's name.
    for (Field f : Settings.class.getDeclaredFields()) {
      if (Modifier.isPublic(f.getModifiers())) {
        if (f.getType().equals(SettingEntry.class)) {
          Type type = f.getGenericType();
          // Only a field whose type argument is a concrete class, such as SettingEntry<Boolean>,
          // gets an entry; a raw or wildcard field stays null.
          if (type != null && type instanceof ParameterizedType) {
            Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
            if (typeArguments.length == 1) {
              Type pt = typeArguments[0];
              if (pt instanceof Class<?>) {
                // The raw cast is needed because the type argument is known only at runtime; for
                // example, AuthRequired gets key "AuthRequired" and value class Boolean.
                f.set(this, new SettingEntry<>(f.getName(), (Class) pt));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Non-static inner class, so each entry reaches the enclosing instance's tableMap.
   */
  public class SettingEntry<T> {
    private String key;
    private Class<T> valueType;

    public SettingEntry(String key, Class<T> valueType) {
      this.key = key;
      this.valueType = valueType;
    }

    public T getValue() {
      try {
        return tableMap.get(this.key, this.valueType);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return null;
    }

    public void setValue(T value) {
      tableMap.put(this.key, value);
    }
  }

  /**
   * Instance initializers run before the constructor body, so this map already exists when the
   * entries are built.
   */
  private TableStorage.TableMap<Settings> tableMap = PolicyRegistry.storage.tableMapFor(Settings.class);
}
