/*
 * Protobuf nano message with one string key (field 1) and one string value (field 2). Empty
 * strings are the defaults and never go on the wire: size and write both skip them, and a field
 * absent from the input keeps its empty default.
 */
package app.core;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;

import java.io.IOException;

public final class KeyValue extends ExtendableMessageNano<KeyValue> {
    /**
     * Shared zero-length array handed out by emptyArray; null until first requested.
     */
    private static volatile KeyValue[] emptyCache = null;
    public String key = "";
    public String value = "";

    /**
     * Created lazily once, with double-checked locking on javanano's lazy-init lock; the volatile field
     * makes the array visible to all threads. A zero-length array has no elements to change, so
     * one instance serves every caller.
     */
    public static KeyValue[] emptyArray() {
        if (emptyCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyCache == null) {
                    emptyCache = new KeyValue[0];
                }
            }
        }
        return emptyCache;
    }

    public KeyValue() {
        clear();
    }

    @Override
    public KeyValue mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag == 10) {
                // Tag 10 (field 1, length-delimited) replaces the key, so when the field appears
                // twice the later value wins; tag 18 does the same for value.
                this.key = input.readString();
            } else if (tag == 18) {
                this.value = input.readString();
            } else if (!storeUnknownField(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public int computeSerializedSize() {
        int computeSerializedSize = super.computeSerializedSize();
        // An empty key costs no bytes, matching writeTo, which omits it too.
        if (!this.key.equals("")) {
            computeSerializedSize += CodedOutputByteBufferNano.computeStringSize(1, this.key);
        }
        return !this.value.equals("") ? computeSerializedSize + CodedOutputByteBufferNano.computeStringSize(2, this.value) : computeSerializedSize;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.key.equals("")) {
            output.writeString(1, this.key);
        }
        if (!this.value.equals("")) {
            output.writeString(2, this.value);
        }
        super.writeTo(output);
    }

    public KeyValue clear() {
        this.key = "";
        this.value = "";
        this.unknownFieldData = null;
        // -1 marks the cached size stale after a reset.
        this.cachedSize = -1;
        return this;
    }
}
