/*
 * Builds a byte record in memory through a DataOutputStream. Each write swallows its own errors,
 * so a failed write only leaves bytes out. toByteArray and size both flush first, so both reflect
 * every write so far. On failure they return null and 0.
 */
package mlib2.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class DataWriter {
	   private ByteArrayOutputStream buffer;
	   private DataOutputStream out;

	   public DataWriter() {
	      this.buffer = new ByteArrayOutputStream();
	      this.out = new DataOutputStream(this.buffer);
	   }

	   public final void writeBoolean(boolean value) {
	      try {
	         this.out.writeBoolean(value);
	      } catch (Throwable e) {
	      }
	   }

	   public final void writeShort(short value) {
	      try {
	         this.out.writeShort(value);
	      } catch (Throwable e) {
	      }
	   }

	   public final void writeUtf(String value) {
	      try {
	         this.out.writeUTF(value);
	      } catch (Throwable e) {
	      }
	   }

	   public final byte[] toByteArray() {
	      try {
	         this.out.flush();
	         return this.buffer.toByteArray();
	      } catch (Throwable e) {
	         return null;
	      }
	   }

	   public final int size() {
	      try {
	         this.out.flush();
	         return this.buffer.size();
	      } catch (Throwable e) {
	         return 0;
	      }
	   }
}
