/*
 * Pairs the name of a field whose change triggers a highlight with the name of the field to
 * highlight. The constructor resolves each name once into an ActiveField through
 * StandardActiveFields. Equality and hashing look only at the two names, each passed through
 * CommonUtils.stringOrDefault with "@@@", so the resolved fields play no part in identity.
 * toKeyString turns the pair into comma-joined text.
 */
package com.lanvofen.livecharts.quotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.util.common.CommonUtils;

public final class FieldHighlightPolicy
{
   private String changedFieldName;
   private String affectedFieldName;
   private ActiveField changedActiveField;
   private ActiveField affectedActiveField;

   public FieldHighlightPolicy(String changedFieldName, String affectedFieldName)
   {
      this.changedFieldName = changedFieldName;
      // When CommonUtils.isEmpty reports the name empty, the lookup is skipped and the resolved
      // field stays null.
      changedActiveField = CommonUtils.isEmpty((Object) changedFieldName)? null :
            StandardActiveFields.findField(changedFieldName);
      this.affectedFieldName = affectedFieldName;
      affectedActiveField = CommonUtils.isEmpty((Object) affectedFieldName)? null :
            StandardActiveFields.findField(affectedFieldName);
   }

   public final String getChangedFieldName()
   {
      return changedFieldName;
   }

   public final String getAffectedFieldName()
   {
      return affectedFieldName;
   }

   public final ActiveField getChangedActiveField()
   {
      return changedActiveField;
   }

   public final ActiveField getAffectedActiveField()
   {
      return affectedActiveField;
   }

   public final boolean isWholeCellFlashing()
   {
      // Calling equals on the literal means a null affected name gives false instead of throwing.
      return "WHOLECELL".equals(affectedFieldName);
   }

   @Override
   public final boolean equals(Object inObj)
   {
      if (inObj instanceof FieldHighlightPolicy)
      {
         FieldHighlightPolicy inPolicy = (FieldHighlightPolicy) inObj;
         // Both sides go through the same "@@@" default, so two policies whose names both take the
         // default compare equal.
         return CommonUtils.stringOrDefault((Object) changedFieldName, "@@@").equals(CommonUtils.stringOrDefault((Object) inPolicy.changedFieldName, "@@@")) &&
                CommonUtils.stringOrDefault((Object) affectedFieldName, "@@@").equals(CommonUtils.stringOrDefault((Object) inPolicy.affectedFieldName, "@@@"));
      }
      return false;
   }

   @Override
   public final int hashCode()
   {
      // Uses the same defaulted names as equals, so equal policies hash alike; for example, names
      // A and B give 31*65+66 = 2081.
      return 31 * CommonUtils.stringOrDefault((Object) changedFieldName, "@@@").hashCode() +
             CommonUtils.stringOrDefault((Object) affectedFieldName, "@@@").hashCode();
   }

   public final String toKeyString()
   {
      // The changed name is concatenated as is, so null becomes the text null, while the affected
      // name goes through stringOrDefault with an empty default; for example, Bid with no affected
      // name can give "Bid,".
      return changedFieldName + "," + CommonUtils.stringOrDefault((Object) affectedFieldName, "");
   }
}
