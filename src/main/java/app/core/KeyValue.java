package app.core;

import com.snap.adkit.internal.Vd;
import com.snap.adkit.internal.jb;
import com.snap.adkit.internal.k6;
import com.snap.adkit.internal.l6;

import java.io.IOException;

public final class KeyValue extends jb<KeyValue> {
    private static volatile KeyValue[] emptyCache = null;
    public String key = "";
    public String value = "";

    /**
     * Created lazily once, with double-checked locking on the monitor Vd.c; the volatile field
     * makes the array visible to all threads. A zero-length array has no elements to change, so
     * one instance serves every caller.
     */
    public static KeyValue[] emptyArray() {
        if (emptyCache == null) {
            synchronized (Vd.c) {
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
    public KeyValue mergeFrom(k6 input) {
        while (true) {
            int tag = input.w();
            if (tag == 0) {
                return this;
            }
            // Tags 10 and 18 are fields 1 and 2, both length-delimited; a repeated field
            // overwrites the earlier value.
            if (tag == 10) {
                this.key = input.v();
            } else if (tag == 18) {
                this.value = input.v();
            } else if (!storeUnknownField(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public int computeSerializedSize() {
        int computeSerializedSize = super.computeSerializedSize();
        // An empty string counts as unset: it is neither sized nor written, so size and writeTo
        // agree.
        if (!this.key.equals("")) {
            computeSerializedSize += l6.a(1, this.key);
        }
        return !this.value.equals("") ? computeSerializedSize + l6.a(2, this.value) : computeSerializedSize;
    }

    @Override
    public void writeTo(l6 output) throws IOException {
        if (!this.key.equals("")) {
            output.b(1, this.key);
        }
        if (!this.value.equals("")) {
            output.b(2, this.value);
        }
        super.writeTo(output);
    }

    public KeyValue clear() {
        this.key = "";
        this.value = "";
        this.unknownFieldData = null;
        this.cachedSize = -1;
        return this;
    }
}
