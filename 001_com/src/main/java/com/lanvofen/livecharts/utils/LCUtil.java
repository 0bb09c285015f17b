/*
 * Static helpers built around the global LiveChartState. resolvePlaceholders fills {name}
 * placeholders from session parameters, the symbol and caller properties, and the URL builders run
 * it after the state has rewritten the URL. The class also decrypts and inflates strings with a
 * key from the state, logs a debug snapshot of parameters and time zones, and builds print titles.
 * It opens browser windows through the pad container and checks the current user against the
 * configured debug users.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.livecharts.applets.CompressionUtil;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.crypto.CipherCrypto;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public final class LCUtil {
   private static final Logger LOG = Logger.getLogger(CommonUtils.class);
   private static LanguageManager languageManager = LanguageManager.getInstance();

   /**
    * Returns the localized template with placeholders replaced in a fixed order: the symbol first,
    * then session parameters, then each caller property, then url parameters. Null properties are
    * allowed and only skip the property-based steps.
    */
   public static String resolvePlaceholders(String template, LCSessionProperties properties) {
      LiveChartState state = LiveChartState.getInstance();
      // the template is first looked up as a language key, with '=' and ':' escaped
      String result = languageManager.lookup(CommonUtils.replaceAll(CommonUtils.replaceAll(template, "=", "@equals@"), ":", "@semicolon@"), template);
      // A missing session parameter becomes an empty string, so its placeholder is removed rather
      // than left in the text.
      String username = CommonUtils.stringOrDefault(state.getParameter("PARAM_USERNAME"), "");
      String password = CommonUtils.stringOrDefault(state.getParameter("PARAM_PASSWORD"), "");
      String cobrandId = CommonUtils.stringOrDefault(state.getParameter("PARAM_COBRAND_ID"), "");
      String webServer = CommonUtils.stringOrDefault(state.getParameter("PARAM_WEB_SERVER"), "");
      String cobrandDomain = CommonUtils.stringOrDefault(state.getParameter("PARAM_COBRAND_DOMAIN"), "");
      String cobrandProtocol = CommonUtils.stringOrDefault(state.getParameter("PARAM_COBRAND_PROTOCOL"), "");
      String basicDomain = CommonUtils.stringOrDefault(state.getParameter("PARAM_BASIC_DOMAIN"), "");
      // With no properties the symbol starts as "" and so falls back to the state's symbol.
      String symbol = properties != null ? properties.getProperty("symbol") : "";
      if ("".equals(symbol)) {
         symbol = state.getSymbol();
      }

      if (symbol != null) {
         // Only the symbol is URL-encoded; session and property values are inserted as they are.
         symbol = CommonUtils.urlEncode(symbol);
      }

      result = CommonUtils.replaceAll(result, "{symbol}", CommonUtils.stringOrDefault(symbol, ""));
      result = CommonUtils.replaceAll(result, "{username}", username);
      result = CommonUtils.replaceAll(result, "{password}", password);
      // {key} receives the same password value as {password}.
      result = CommonUtils.replaceAll(result, "{key}", password);
      result = CommonUtils.replaceAll(result, "{cbid}", cobrandId);
      result = CommonUtils.replaceAll(result, "{ourdomain}", webServer);
      result = CommonUtils.replaceAll(result, "{domain}", cobrandDomain);
      result = CommonUtils.replaceAll(result, "{protocol}", cobrandProtocol);
      result = CommonUtils.replaceAll(result, "{basedomain}", basicDomain);
      // Fixed placeholders are already filled, so a property named like username cannot change
      // {username}, and symbol (in any case) is skipped because it was handled above; e.g.
      // property period=5 turns "chart?p={period}" into "chart?p=5".
      if (properties != null) {
         Iterator keys = properties.keySet().iterator();

         while(keys.hasNext()) {
            Object key = keys.next();
            String name = key.toString();
            if (!("symbol").equalsIgnoreCase(name)) {
               String value = properties.getProperty(name, "");
               result = CommonUtils.replaceAll(result, "{" + name + "}", value);
            }
         }
      }

      if (properties != null) {
         // Each sub-property key is prefixed with "urlparam." to form the placeholder name, e.g.
         // {urlparam.x}.
         LCSessionProperties urlParams = properties.getSubProperties("urlparam.");
         Iterator entries = urlParams.entrySet().iterator();

         while(entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            String name = "urlparam." + entry.getKey();
            String value = (String)entry.getValue();
            result = CommonUtils.replaceAll(result, "{" + name + "}", value);
         }
      }

      return result;
   }

   /**
    * The state rewrites the URL first, so placeholders that the rewrite introduces are filled as
    * well.
    */
   public static String buildStateUrl(String url, LCSessionProperties properties) {
      LiveChartState state = LiveChartState.getInstance();
      url = state.resolveUrl(url);
      return resolvePlaceholders(url, properties);
   }

   /**
    * Same as buildStateUrl: the state resolves the URL, then placeholders are filled.
    */
   public static String buildUrl(String url, LCSessionProperties properties) {
      return buildStateUrl(url, properties);
   }

   /**
    * Wraps the symbol in a one-entry property set so it overrides the state's symbol; a null
    * symbol passes no properties, and the state's symbol is then used.
    */
   public static String buildSymbolUrl(String url, LCSessionProperties properties, String symbol) {
      if (symbol == null) {
         return buildStateUrl(url, (LCSessionProperties)null);
      } else {
         LCSessionProperties symbolProperties = new LCSessionProperties();
         symbolProperties.setProperty("symbol", symbol);
         return buildStateUrl(url, symbolProperties);
      }
   }

   /**
    * Decrypts with the key held in the state parameter EKNECY, inflates the result and decodes it
    * with the platform charset. Null input, or any exception (which is logged), yields null.
    */
   public static String decryptString(String encrypted) {
      if (encrypted != null) {
         try {
            LiveChartState state = LiveChartState.getInstance();
            String key = state.getParameter("EKNECY");
            byte[] data = CipherCrypto.decrypt(key, encrypted);
            data = CompressionUtil.inflate(data);
            return new String(data);
         } catch (Exception e) {
            LOG.error("", e);
         }
      }

      return null;
   }

   /**
    * Logs one INFO block that runs from INFO_START to INFO - END. It holds the username, web
    * server and cobrand id parameters, the calendar and default time zones, and the current zone
    * and DST offsets in milliseconds.
    */
   public static void dumpDebugInfo() {
      StringBuffer buffer = new StringBuffer("INFO_START\n");
      LiveChartState state = LiveChartState.getInstance();
      if (state == null) {
         buffer.append("NO STATE DEFINED!\n");
      } else {
         buffer.append("USERNAME=").append(state.getParameterOrDefault("PARAM_USERNAME", "NOT DEFINED")).append("\n");
         buffer.append("PARAM_WEB_SERVER=").append(state.getParameterOrDefault("PARAM_WEB_SERVER", "NOT DEFINED")).append("\n");
         buffer.append("PARAM_COBRAND_ID=").append(state.getParameterOrDefault("PARAM_COBRAND_ID", "NOT DEFINED")).append("\n");
         Calendar calendar = Calendar.getInstance();
         TimeZone zone = calendar.getTimeZone();
         buffer.append("LOCAL SYSTEM TIMEZONE=").append(zone.getDisplayName()).append("[id=").append(zone.getID()).append(", offset=").append(zone.getRawOffset()).append(", dstSavings=").append(zone.getDSTSavings()).append(", useDaylight=").append(zone.useDaylightTime()).append("]\n");
         zone = TimeZone.getDefault();
         buffer.append("LOCAL SYSTEM DEFAULT TIMEZONE=").append(zone.getDisplayName()).append("[id=").append(zone.getID()).append(", offset=").append(zone.getRawOffset()).append(", dstSavings=").append(zone.getDSTSavings()).append(", useDaylight=").append(zone.useDaylightTime()).append("]\n");
         calendar = Calendar.getInstance();
         buffer.append("CURRENT TIMEZONE SETTINGS=").append("[offset=").append(calendar.get(Calendar.ZONE_OFFSET)).append(", dst=").append(calendar.get(Calendar.DST_OFFSET)).append("]\n");
      }

      buffer.append("INFO - END");
      LOG.info(buffer.toString());
   }

   public static String getPrintTitle(String what) {
      String title = LiveChartState.getInstance().getApplicationName();
      // E.g. application name "Charts" with what "Table" gives "Charts - " plus print.printwhat
      // formatted with "Table"; an empty name drops the prefix, and an empty what uses the common
      // "print" text.
      title = (CommonUtils.isEmpty((Object)title) ? "" : title + " - ") + (CommonUtils.isEmpty((Object)what) ? languageManager.getCommonText("print") : languageManager.formatMessage("print.printwhat", new Object[]{what}));
      return title;
   }

   public static void openInBrowserWindow(String url) {
      LiveChartState state = LiveChartState.getInstance();
      LCPadContainer container = state.getLcPadContainer();
      // Placeholders are filled with no properties, so {symbol} comes from the state, and unlike
      // buildUrl the state does not rewrite the URL first.
      url = resolvePlaceholders(url, (LCSessionProperties)null);
      container.openBrowserWindow(url, "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
   }

   /**
    * True only when state, pad container and initial properties all exist and PARAM_USERNAME
    * exactly equals one entry of the comma-split "debugusers" property; a null username never
    * matches.
    */
   public static boolean isDebugMode() {
      LiveChartState state = LiveChartState.getInstance();
      if (state != null) {
         LCPadContainer container = state.getLcPadContainer();
         if (container != null) {
            LCSessionProperties initialProperties = container.getInitialProperties();
            if (initialProperties != null) {
               String username = state.getParameter("PARAM_USERNAME");
               String[] debugUsers;
               int count = (debugUsers = CommonUtils.split(initialProperties.getProperty("debugusers"), ",")).length;

               for(int i = 0; i < count; ++i) {
                  String debugUser;
                  if ((debugUser = debugUsers[i]).equals(username)) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }
}
