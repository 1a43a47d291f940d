/*
 * Protobuf nano message carrying five repeated KeyValue fields, numbered 1 to 5. mergeFrom appends
 * each parsed entry to the matching array, so decoding twice into one instance accumulates rather
 * than replaces. computeSerializedSize and writeTo walk the arrays in field order, skip null slots
 * the same way, and finish with the unknown fields the base class stores. clear, run by the
 * constructor, resets every array to the shared empty KeyValue array, so the fields start out
 * non-null.
 */
package app.core;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ItemList extends ExtendableMessageNano<ItemList> {
    /**
     * Field 1 on the wire; each of the five starts null here, but the constructor's clear() swaps
     * in KeyValue.emptyArray() before any caller sees the object.
     */
    public KeyValue[] firstItems = null;
    public KeyValue[] secondItems = null;
    public KeyValue[] thirdItems = null;
    public KeyValue[] fourthItems = null;
    public KeyValue[] fifthItems = null;

    public ItemList() {
        clear();
    }

    @Override
    public ItemList mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // A tag packs field number and wire type as number << 3 | type; readTag gives 0 at the
            // end of the input, which ends the merge.
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited embedded
            // message; tags 18, 26, 34 and 42 below are fields 2 to 5 built the same way.
            if (tag == 10) {
                // The tag is already consumed; this counts how many consecutive entries carry it,
                // this one included, then rewinds the input, so added is at least 1.
                int added = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                KeyValue[] current = this.firstItems;
                int length = current == null ? 0 : current.length;
                // Grows by copying: with 2 entries already held and 3 ahead, merged gets 5 slots,
                // slots 0-1 keep the old entries, the loop parses slots 2 and 3, and the last read
                // fills slot 4; runs of one field split by other tags still accumulate.
                KeyValue[] merged = new KeyValue[(added + length)];
                if (length != 0) {
                    System.arraycopy(current, 0, merged, 0, length);
                }
                while (length < merged.length - 1) {
                    merged[length] = new KeyValue();
                    input.readMessage(merged[length]);
                    // Consumes the repeated tag in front of the next entry; no check is needed
                    // because the count above already saw it.
                    input.readTag();
                    length++;
                }
                // The last entry is parsed without reading a following tag, leaving that tag for
                // the outer loop's readTag.
                merged[length] = new KeyValue();
                input.readMessage(merged[length]);
                this.firstItems = merged;
            } else if (tag == 18) {
                int added = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                KeyValue[] current = this.secondItems;
                int length = current == null ? 0 : current.length;
                KeyValue[] merged = new KeyValue[(added + length)];
                if (length != 0) {
                    System.arraycopy(current, 0, merged, 0, length);
                }
                while (length < merged.length - 1) {
                    merged[length] = new KeyValue();
                    input.readMessage(merged[length]);
                    input.readTag();
                    length++;
                }
                merged[length] = new KeyValue();
                input.readMessage(merged[length]);
                this.secondItems = merged;
            } else if (tag == 26) {
                int added = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                KeyValue[] current = this.thirdItems;
                int length = current == null ? 0 : current.length;
                KeyValue[] merged = new KeyValue[(added + length)];
                if (length != 0) {
                    System.arraycopy(current, 0, merged, 0, length);
                }
                while (length < merged.length - 1) {
                    merged[length] = new KeyValue();
                    input.readMessage(merged[length]);
                    input.readTag();
                    length++;
                }
                merged[length] = new KeyValue();
                input.readMessage(merged[length]);
                this.thirdItems = merged;
            } else if (tag == 34) {
                int added = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                KeyValue[] current = this.fourthItems;
                int length = current == null ? 0 : current.length;
                KeyValue[] merged = new KeyValue[(added + length)];
                if (length != 0) {
                    System.arraycopy(current, 0, merged, 0, length);
                }
                while (length < merged.length - 1) {
                    merged[length] = new KeyValue();
                    input.readMessage(merged[length]);
                    input.readTag();
                    length++;
                }
                merged[length] = new KeyValue();
                input.readMessage(merged[length]);
                this.fourthItems = merged;
            } else if (tag == 42) {
                int added = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                KeyValue[] current = this.fifthItems;
                int length = current == null ? 0 : current.length;
                KeyValue[] merged = new KeyValue[(added + length)];
                if (length != 0) {
                    System.arraycopy(current, 0, merged, 0, length);
                }
                while (length < merged.length - 1) {
                    merged[length] = new KeyValue();
                    input.readMessage(merged[length]);
                    input.readTag();
                    length++;
                }
                merged[length] = new KeyValue();
                input.readMessage(merged[length]);
                this.fifthItems = merged;
            } else if (!storeUnknownField(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public int computeSerializedSize() {
        // Starts from the base size, which covers the unknown fields the base class writes at the
        // end of writeTo.
        int computeSerializedSize = super.computeSerializedSize();
        KeyValue[] first = this.firstItems;
        // i is the index for the fifth array, which is walked last; the other arrays use their own
        // counters.
        int i = 0;
        if (first != null && first.length > 0) {
            int i2 = 0;
            while (true) {
                KeyValue[] items = this.firstItems;
                if (i2 >= items.length) {
                    break;
                }
                KeyValue item = items[i2];
                // Null slots add nothing, exactly as writeTo skips them, so the counted size
                // equals the bytes actually written.
                if (item != null) {
                    // computeMessageSize counts the field-1 tag, the varint length and the item's
                    // own serialized size.
                    computeSerializedSize += CodedOutputByteBufferNano.computeMessageSize(1, item);
                }
                i2++;
            }
        }
        KeyValue[] second = this.secondItems;
        if (second != null && second.length > 0) {
            int i3 = 0;
            while (true) {
                KeyValue[] items = this.secondItems;
                if (i3 >= items.length) {
                    break;
                }
                KeyValue item = items[i3];
                if (item != null) {
                    computeSerializedSize += CodedOutputByteBufferNano.computeMessageSize(2, item);
                }
                i3++;
            }
        }
        KeyValue[] third = this.thirdItems;
        if (third != null && third.length > 0) {
            int i4 = 0;
            while (true) {
                KeyValue[] items = this.thirdItems;
                if (i4 >= items.length) {
                    break;
                }
                KeyValue item = items[i4];
                if (item != null) {
                    computeSerializedSize += CodedOutputByteBufferNano.computeMessageSize(3, item);
                }
                i4++;
            }
        }
        KeyValue[] fourth = this.fourthItems;
        if (fourth != null && fourth.length > 0) {
            int i5 = 0;
            while (true) {
                KeyValue[] items = this.fourthItems;
                if (i5 >= items.length) {
                    break;
                }
                KeyValue item = items[i5];
                if (item != null) {
                    computeSerializedSize += CodedOutputByteBufferNano.computeMessageSize(4, item);
                }
                i5++;
            }
        }
        KeyValue[] fifth = this.fifthItems;
        // An empty or null fifth field adds nothing, so the running total is returned as is.
        if (fifth == null || fifth.length <= 0) {
            return computeSerializedSize;
        }
        while (true) {
            KeyValue[] items = this.fifthItems;
            if (i >= items.length) {
                return computeSerializedSize;
            }
            KeyValue item = items[i];
            if (item != null) {
                computeSerializedSize += CodedOutputByteBufferNano.computeMessageSize(5, item);
            }
            i++;
        }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Fields go out in number order 1 to 5, each non-null element as its own tagged message,
        // so a round trip through mergeFrom rebuilds the arrays without their null slots.
        KeyValue[] first = this.firstItems;
        int i = 0;
        if (first != null && first.length > 0) {
            int i2 = 0;
            while (true) {
                KeyValue[] items = this.firstItems;
                if (i2 >= items.length) {
                    break;
                }
                KeyValue item = items[i2];
                if (item != null) {
                    output.writeMessage(1, item);
                }
                i2++;
            }
        }
        KeyValue[] second = this.secondItems;
        if (second != null && second.length > 0) {
            int i3 = 0;
            while (true) {
                KeyValue[] items = this.secondItems;
                if (i3 >= items.length) {
                    break;
                }
                KeyValue item = items[i3];
                if (item != null) {
                    output.writeMessage(2, item);
                }
                i3++;
            }
        }
        KeyValue[] third = this.thirdItems;
        if (third != null && third.length > 0) {
            int i4 = 0;
            while (true) {
                KeyValue[] items = this.thirdItems;
                if (i4 >= items.length) {
                    break;
                }
                KeyValue item = items[i4];
                if (item != null) {
                    output.writeMessage(3, item);
                }
                i4++;
            }
        }
        KeyValue[] fourth = this.fourthItems;
        if (fourth != null && fourth.length > 0) {
            int i5 = 0;
            while (true) {
                KeyValue[] items = this.fourthItems;
                if (i5 >= items.length) {
                    break;
                }
                KeyValue item = items[i5];
                if (item != null) {
                    output.writeMessage(4, item);
                }
                i5++;
            }
        }
        KeyValue[] fifth = this.fifthItems;
        if (fifth != null && fifth.length > 0) {
            while (true) {
                KeyValue[] items = this.fifthItems;
                if (i >= items.length) {
                    break;
                }
                KeyValue item = items[i];
                if (item != null) {
                    output.writeMessage(5, item);
                }
                i++;
            }
        }
        // Unknown fields kept from parsing come after every known field.
        super.writeTo(output);
    }

    public ItemList clear() {
        // All five share the one array from KeyValue.emptyArray, so clearing allocates nothing.
        this.firstItems = KeyValue.emptyArray();
        this.secondItems = KeyValue.emptyArray();
        this.thirdItems = KeyValue.emptyArray();
        this.fourthItems = KeyValue.emptyArray();
        this.fifthItems = KeyValue.emptyArray();
        // Drops unknown fields kept from an earlier parse, so they are not written again.
        this.unknownFieldData = null;
        // -1 marks the serialized size as not yet computed, so the next size query recomputes it.
        this.cachedSize = -1;
        return this;
    }
}
