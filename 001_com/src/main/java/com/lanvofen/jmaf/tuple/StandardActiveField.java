/*
 * Describes one record field by ordinal, names, value type and a byte field type. Constructors
 * fill in missing text: the abbreviated and display names fall back to name, and the description
 * falls back to the display name. The three text getters look up localized text under a key built
 * from name and fall back to the stored text. equals is inherited, so fields compare by identity,
 * while hashCode is the ordinal.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

public class StandardActiveField implements ActiveField {
   private static LanguageManager languageManager = LanguageManager.getInstance();
   private int ordinal;
   private String name;
   private String abbreviatedName;
   private String displayName;
   private String description;
   private Class type;
   private byte fieldType;

   public StandardActiveField(int ordinal, String name, String abbreviatedName, Class type) {
      // Uses name for both display name and description, and sets field type 0.
      this(ordinal, name, abbreviatedName, name, name, type, (byte)0);
   }

   public StandardActiveField(int ordinal, String name, String abbreviatedName, String displayName, Class type) {
      this(ordinal, name, abbreviatedName, displayName, displayName, type, (byte)0);
   }

   public StandardActiveField(int ordinal, String name, String abbreviatedName, String displayName, String description, Class type) {
      this(ordinal, name, abbreviatedName, displayName, description, type, (byte)0);
   }

   public StandardActiveField(int ordinal, String name, String abbreviatedName, String displayName, String description, Class type, byte fieldType) {
      this.ordinal = ordinal;
      this.name = name;
      if(abbreviatedName != null) {
         this.abbreviatedName = abbreviatedName;
      } else {
         this.abbreviatedName = name;
      }

      if(displayName != null) {
         this.displayName = displayName;
      } else {
         this.displayName = name;
      }

      if(description != null) {
         this.description = description;
      } else {
         this.description = this.displayName;
      }

      this.type = type;
      this.fieldType = fieldType;
   }

   public String getName() {
      return this.name;
   }

   public String getAbbreviatedName() {
      if(this.name != null) {
         // A name "Last Price" gives the key "fld.Last___Price.abbr", since replaceAll swaps each
         // space for three underscores. The stored abbreviation serves as the lookup default and
         // again as the fallback for nonEmptyStringOrDefault.
         return CommonUtils.nonEmptyStringOrDefault((Object)languageManager.lookup("fld." + this.name.replaceAll(" ", "___") + ".abbr", this.abbreviatedName), this.abbreviatedName);
      } else {
         return this.abbreviatedName;
      }
   }

   public String getDisplayName() {
      if(this.name != null) {
         return CommonUtils.nonEmptyStringOrDefault((Object)languageManager.lookup("fld." + this.name.replaceAll(" ", "___") + ".disp", this.displayName), this.displayName);
      } else {
         return this.displayName;
      }
   }

   public String getDescription() {
      if(this.name != null) {
         return CommonUtils.nonEmptyStringOrDefault((Object)languageManager.lookup("fld." + this.name.replaceAll(" ", "___") + ".desc", this.description), this.description);
      } else {
         // With no name, the display name is returned instead of the stored description.
         return this.displayName;
      }
   }

   public int getOrdinal() {
      return this.ordinal;
   }

   public Class getType() {
      return this.type;
   }

   @Override
   public final int hashCode() {
      // Fields that share an ordinal share a hash code.
      return this.ordinal;
   }

   @Override
   public final String toString() {
      return this.getDisplayName();
   }

   public byte getFieldType() {
      return this.fieldType;
   }
}
