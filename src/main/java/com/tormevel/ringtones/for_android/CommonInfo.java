/*
 * A mutable settings bean whose fields start with preset defaults. Each field is read and replaced
 * through plain getters and setters. Only isSupportOpenWeb derives a value instead of returning a
 * field as it is.
 */
package com.tormevel.ringtones.for_android;

public class CommonInfo {

  private int awaitSend = 60;

  private Long lastUpdate = 1457836462781L;

  private String serverNtf = "";

  private boolean supportInter = false;

  private String supportOpenWeb = "";

  public int getAwaitSend() {
    return awaitSend;
  }

  public void setAwaitSend(int awaitSend) {
    this.awaitSend = awaitSend;
  }

  public Long getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(Long lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public void setServerNtf(String serverNtf) {
    this.serverNtf = serverNtf;
  }

  public String getServerNtf() {
    return serverNtf;
  }

  public void setSupportInter(boolean supportInter) {
    this.supportInter = supportInter;
  }

  public boolean isSupportInter() {
    return supportInter;
  }

  public void setSupportOpenWeb(String supportOpenWeb) {
    this.supportOpenWeb = supportOpenWeb;
  }

  public String getSupportOpenWeb() {
    return supportOpenWeb;
  }


  /**
   * Turns the string setting into a flag. It is true only when the value is non-null and has at
   * least one character, so null or an empty value both read as unsupported.
   */
  public boolean isSupportOpenWeb() {
    return supportOpenWeb != null && !supportOpenWeb.isEmpty();
  }
}
