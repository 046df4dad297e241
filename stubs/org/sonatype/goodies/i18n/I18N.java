// Stand-in for the host (the repository manager that loads this plug-in): creates message bundles; this one has no localized
// messages, so each method answers its @DefaultMessage.
package org.sonatype.goodies.i18n;

import java.lang.reflect.Proxy;

import org.sonatype.goodies.i18n.MessageBundle.DefaultMessage;

public final class I18N
{
  private I18N() {
  }

  public static <T extends MessageBundle> T create(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      DefaultMessage message = method.getAnnotation(DefaultMessage.class);
      return message != null ? message.value() : method.getName();
    }));
  }
}
