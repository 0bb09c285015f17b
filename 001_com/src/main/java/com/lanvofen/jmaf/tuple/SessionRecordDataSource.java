/*
 * Resolves one raw symbol name through two session facets: the record session supplies the live
 * record, and the symbol properties session supplies the format definition, ergonomic name and
 * time zone offset. The facets are fetched once in the constructor, and each getter queries them
 * again for the name on every call. The full standard field list is offered, with last as default.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.session.Session;

public class SessionRecordDataSource implements RecordDataSource {
   protected ActiveRecordSession recordSession;
   protected SymbolPropertiesSession symbolProperties;
   protected RawSymbolName name;

   /**
    * Facets are kept in protected fields so subclasses can use other lookups on the same facets.
    */
   public SessionRecordDataSource(RawSymbolName name, Session session) {
      this.name = name;
      this.recordSession = (ActiveRecordSession)session.getFacet(ActiveRecordSession.class);
      this.symbolProperties = (SymbolPropertiesSession)session.getFacet(SymbolPropertiesSession.class);
   }

   /**
    * Holds nothing that needs releasing.
    */
   public void dispose() {
   }

   public ActiveRecord getRecord() {
      return this.recordSession.getActiveRecordFor(this.name);
   }

   public LiveFormatDef getFormatDef() {
      return this.symbolProperties.getFormatDefinitionFor(this.name);
   }

   public ErgonomicName getErgonomicName() {
      return this.symbolProperties.getErgonomicNameFor(this.name);
   }

   public TimeZoneOffset getTimeZoneOffset() {
      return this.symbolProperties.getTimeZoneOffsetFor(this.name);
   }

   public ActiveField[] getFields() {
      return StandardActiveFields.getAllFields();
   }

   public ActiveField getDefaultField() {
      return StandardActiveFields.last;
   }
}
