package com.mediatek.magt;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Keeps one cached element array per width, up to maxDepth.
 * The list itself holds spare elements that are reused when an array is filled.
 */

public final class ObjectPool<T> extends ArrayList<T>{
    /**
     * Create an empty pool with maxDepth + 1 array slots.
     * @param maxDepth the largest width an array may have
     * @param elementType the class of elements in the arrays
     * @param arrayType the class of the element arrays
     */

    public ObjectPool(int maxDepth, Class<T> elementType, Class<T[]> arrayType) {
        // Initial list capacity is twice the depth, with the same lower limit of 1 as below.
        super((maxDepth > 0 ? maxDepth : 1) * 2);
        // A maxDepth of zero or less is treated as 1, so a pool always has at least one usable
        // width.
        this.maxDepth = (maxDepth > 0) ? maxDepth : 1;
        // maxDepth + 1 slots, so a width can index its own slot directly, from 0 up to maxDepth
        // inclusive.
        this.pools = (T[][])Array.newInstance(arrayType, this.maxDepth + 1);
        this.elementType = elementType;
    }

    /**
     * Returns null when no array has been handed out yet, or when index is past the end of that
     * array.
     */
    public final T getItem(final int index) {
        T[] items = this.items;
        if (items != null && index < items.length) {
            return items[index];
        } else {
            return null;
        }
    }

    public final int obtain(int req) {
        // Requests are capped at maxDepth, e.g. maxDepth 4 and req 10 give width 4.
        int width = Math.min(req, maxDepth);
        T pb[];
        int index;

        try {
            pb = pools[width];
            // the layer buffer is not allocated
            if (pb == null) {
                pb = (T[])Array.newInstance(elementType, width);
                pools[width] = pb;
            }

            // The elements of the previously obtained array go back to the list
            T[] last = items;
            // When the same width is obtained twice in a row, the array stays in place and only
            // its empty slots are refilled.
            if (last != null && last != pb) {
                int len = last.length;
                // Cleared first, so if anything below throws, no array is left marked as handed
                // out.
                items = null;
                for (index = 0; index < len; index++) {
                    T item = last[index];
                    if (item != null) {
                        add(item);
                        // Nulling the slot keeps each element either in the list or in an array,
                        // never both.
                        last[index] = null;
                    }
                }
            }


            for (index = 0; index < width; index++) {
                if (pb[index] == null) {
                    int popIndex;
                    T spare = null;
                    //we pop the Object from the pool
                    popIndex = size() - 1;                
                    if (popIndex >= 0) {
                        spare = get(popIndex);
                        remove(popIndex);
                    }
                    if (spare == null) {
                        // Requires elementType to have an accessible no-argument constructor; any
                        // failure ends in the catch below and returns 0.
                        spare = elementType.newInstance();
                    }
                    pb[index] = spare;
                }
            }

            // Set only after every slot of pb holds an element.
            items = pb;
        } catch(Exception e) {
            e.printStackTrace();
            // 0 means nothing was obtained; a request of 0 also returns 0.
            return 0;
        }
        return width;
    }
    public final int maxDepth;
    public final Class<T> elementType;
    public final T[][] pools;
    public T[] items; // the array handed out last
}
