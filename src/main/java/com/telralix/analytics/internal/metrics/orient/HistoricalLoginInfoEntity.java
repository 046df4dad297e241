/*
 * Holds one login record, made of a login time, a user name and a realm, as a mutable bean that
 * HistoricalLoginInfoEntityAdapter fills from the database and writes back to it. Equality and
 * hashing use only those three fields, so two records with the same user, realm and time compare
 * equal whatever entity metadata they carry.
 */
package com.telralix.analytics.internal.metrics.orient;

import com.telralix.analytics.internal.metrics.HistoricalLoginInfo;

import java.time.OffsetDateTime;
import java.util.Objects;

import org.sonatype.nexus.common.entity.AbstractEntity;

public class HistoricalLoginInfoEntity
    extends AbstractEntity
    implements HistoricalLoginInfo
{
  private OffsetDateTime loginDate;

  private String username;

  private String realm;

  public void setLoginDate(OffsetDateTime loginDate) {
    this.loginDate = loginDate;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }

  public OffsetDateTime getLoginDate() {
    return loginDate;
  }

  public String getUsername() {
    return username;
  }

  public String getRealm() {
    return realm;
  }

  /**
   * The getClass check means a subclass instance never equals a base instance, even with identical
   * fields. Null fields are allowed, and Objects.equals treats two nulls as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HistoricalLoginInfoEntity entity = (HistoricalLoginInfoEntity) o;
    return Objects.equals(loginDate, entity.loginDate) &&
        Objects.equals(username, entity.username) &&
        Objects.equals(realm, entity.realm);
  }

  @Override
  public int hashCode() {
    return Objects.hash(loginDate, username, realm);
  }
}
