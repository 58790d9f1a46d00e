/*
 * Enumerates every ordering of an int array, a list, a string or a StringBuilder, where each step
 * swaps two neighbouring elements. The static helpers each supply createCollectionCopy and swap
 * for one type and call permute. permute works on a copy and passes each arrangement in turn to
 * the receiver until the receiver returns false. For arrays, lists and StringBuilders the receiver
 * gets the same object each time, changed in place between calls; for strings it gets a new String
 * each time.
 */
package com.lanvivia.glbase.gllib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *
 * Generates the permutations of a collection, one at a time, passing each permutation to an
 * IGLPermuteReceiver until the receiver returns false or all permutations have been produced.
 *
 */

public abstract class GLPermuter<CollectionType> {

    /**
     * Performs int array permutations
     *
     * @param originalArray
     * @param permuteReceiver
     */
    public static void permuteIntArray(final int[] originalArray, final IGLPermuteReceiver<int[]> permuteReceiver) {
        final GLPermuter<int[]> permuter = new GLPermuter<int[]>() {
            @Override
            public int[] createCollectionCopy(final int[] originalCollection) {
                // Copies the enclosing originalArray, which is the same array that permute
                // receives, so the caller's array is left unchanged.
                return Arrays.copyOf(originalArray, originalArray.length);
            }

            @Override
            public int[] swap(final int[] collection,
                              final int index1,
                              final int index2) {
                final int saveValue = collection[index1];
                collection[index1] = collection[index2];
                collection[index2] = saveValue;
                return collection;
            }
        };

        permuter.permute(originalArray, originalArray.length, permuteReceiver);
    }

    /**
     * Performs List permutations
     *
     * @param originalList
     * @param permuteReceiver
     */
    public static <EntryType> void permuteList(final List<EntryType> originalList,
                                               final IGLPermuteReceiver<List<EntryType>> permuteReceiver) {
        final GLPermuter<List<EntryType>> permuter = new GLPermuter<List<EntryType>>() {
            @Override
            public List<EntryType> createCollectionCopy(final List<EntryType> originalCollection) {
                return new ArrayList<EntryType>(originalCollection);
            }

            @Override
            public List<EntryType> swap(final List<EntryType> collection,
                                        final int index1,
                                        final int index2) {
                Collections.swap(collection, index1, index2);
                return collection;
            }
        };

        permuter.permute(originalList, originalList.size(), permuteReceiver);
    }

    /**
     * Performs String permutations
     *
     * @param originalString
     * @param permuteReceiver
     */
    public static void permuteString(final String originalString, final IGLPermuteReceiver<String> permuteReceiver) {
        final GLPermuter<String> permuter = new GLPermuter<String>() {
            @Override
            public String createCollectionCopy(final String originalCollection) {
                // String is immutable, so swap below builds a new String for every step.
                return new String(originalCollection);
            }

            @Override
            public String swap(final String collection,
                               final int index1,
                               final int index2) {
                final char[] result = collection.toCharArray();
                final char saveChar = result[index1];
                result[index1] = result[index2];
                result[index2] = saveChar;
                return new String(result);
            }
        };

        permuter.permute(originalString, originalString.length(), permuteReceiver);
    }

    /**
     * Perform StringBuilder permutations
     *
     * @param originalStringBuilder
     * @param permuteReceiver
     */
    public static void permuteStringBuilder(final StringBuilder originalStringBuilder,
                                            final IGLPermuteReceiver<StringBuilder> permuteReceiver) {

        final GLPermuter<StringBuilder> permuter = new GLPermuter<StringBuilder>() {
            @Override
            public StringBuilder createCollectionCopy(final StringBuilder originalCollection) {
                return new StringBuilder(originalCollection);
            }

            @Override
            public StringBuilder swap(final StringBuilder collection,
                                      final int index1,
                                      final int index2) {
                final char saveChar = collection.charAt(index1);
                collection.setCharAt(index1, collection.charAt(index2));
                collection.setCharAt(index2, saveChar);
                return collection;
            }
        };

        permuter.permute(originalStringBuilder, originalStringBuilder.length(), permuteReceiver);
    }

    /**
     * Creates a copy of the original collection
     *
     * @param originalCollection
     * @return the copy
     */
    public abstract CollectionType createCollectionCopy(CollectionType originalCollection);

    /**
     * Permutes the collection
     *
     * @param originalCollection
     * @param collectionSize
     * @param permuteReceiver
     */
    // Perform the permutations (one at a time)
    public void permute(final CollectionType originalCollection,
                        final int collectionSize,
                        final IGLPermuteReceiver<CollectionType> permuteReceiver) {
        // The copy keeps the caller's collection in its original order, because swap changes
        // arrays, lists and StringBuilders in place.
        CollectionType collection = createCollectionCopy(originalCollection);

        int nextChangeIndex;
        int nextInversionValue;
        int numberOfIndexes;

        // Each level i owns a counter in 0..i and a direction of +1 or -1. Every step moves one
        // level's counter one unit, which is one adjacent swap.
        final int[] inversions = new int[collectionSize];
        final int[] directions = new int[collectionSize];
        Arrays.fill(directions, 1);

        do {
            // The first arrangement passed is the unchanged copy. An empty collection produces
            // exactly one arrangement, and then permute stops.
            if (!permuteReceiver.processPermutation(collection) || collectionSize == 0) {
                break;
            }
            // Each step first tries the highest level.
            nextChangeIndex = collectionSize - 1;

            boolean swapDone = false;
            for (numberOfIndexes = 0; !swapDone; ) {
                boolean switchDirection = false;

                nextInversionValue = inversions[nextChangeIndex] + directions[nextChangeIndex];

                // When a counter would leave 0..i, that level reverses direction and the next
                // lower level is tried. numberOfIndexes counts the levels passed at their upper
                // bound and shifts the swap positions right by that many.
                if (nextInversionValue < 0) {
                    switchDirection = true;
                } else {
                    if (nextInversionValue == nextChangeIndex + 1) {
                        // Level 0 reaching its bound means every ordering has been produced. This
                        // ends the inner loop, and the outer loop stops because nextChangeIndex is
                        // 0.
                        swapDone = nextChangeIndex == 0;
                        if (!swapDone) {
                            numberOfIndexes++;
                            switchDirection = true;
                        }
                    } else {
                        // The two positions always differ by one. For "abc" the sequence is abc,
                        // acb, cab, cba, bca, bac. The step from cab to cba moves level 1 with
                        // numberOfIndexes 1, so swap(1,0) becomes swap(2,1).
                        collection =
                            swap(collection, nextChangeIndex - inversions[nextChangeIndex] + numberOfIndexes,
                                            nextChangeIndex - nextInversionValue + numberOfIndexes);
                        inversions[nextChangeIndex] = nextInversionValue;
                        swapDone = true;
                    }
                }
                if (switchDirection) {
                    directions[nextChangeIndex] = -directions[nextChangeIndex];
                    nextChangeIndex--;
                }
            }
        } while (nextChangeIndex > 0);
    }

    /**
     * Swaps two items from the collection
     *
     * @param collection
     * @param index1
     * @param index2
     * @return the swapped collection
     */
    public abstract CollectionType swap(CollectionType collection, int index1, int index2);

    // Nested types

    /**
     * Permutation receiver
     *
     * @param <CollectionType>
     */
    public static interface IGLPermuteReceiver<CollectionType> {
        /**
         * Receives the next permutation
         *
         * @param permutatedCollection
         * @return true to continue with the next permutation, false to stop
         */
        public boolean processPermutation(CollectionType permutatedCollection);
    }
}
