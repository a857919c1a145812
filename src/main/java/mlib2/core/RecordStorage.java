/*
 * Loads a named store's record 1 into a DataReader and falls back to a classpath resource with the
 * same name. save stores a DataWriter's bytes as record 1 and reports success as a boolean. Every
 * failure path closes any store it opened.
 */
package mlib2.core;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
   public final DataReader open(String name) {
      RecordStore store = null;
      try {
         // Opening with createIfNecessary false throws when the store does not exist, which sends
         // control to the resource fallback.
         DataReader reader = new DataReader((store = RecordStore.openRecordStore(name, false)).getRecord(1));
         store.closeRecordStore();
         return reader;
      } catch (Throwable e) {
         closeStore(store);
         // fall back to a bundled resource of the same name
         InputStream resource;
         if((resource = this.getClass().getResourceAsStream(name)) == null) {
            return null;
         } else {
            return new DataReader(resource);
         }
      }
   }

   public static boolean save(String name, DataWriter writer) {
      RecordStore store = null;
      try {
         // RMS numbers records from 1, so the record added to an empty store is the same one that
         // setRecord(1, ...) replaces on later saves.
         if((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
            store.addRecord(writer.toByteArray(), 0, writer.size());
         } else {
            store.setRecord(1, writer.toByteArray(), 0, writer.size());
         }

         store.closeRecordStore();
         return true;
      } catch (Throwable e) {
         closeStore(store);
         return false;
      }
   }

   /** Closes a store left open by a failed read or write; null when the open itself failed. */
   private static void closeStore(RecordStore store) {
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Throwable e) {
      }
   }
}
