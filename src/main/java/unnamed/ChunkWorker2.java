/*
 * Combines, for one block of pixel columns, the values that a stack of frames holds at each pixel
 * into one output value, plus optional extra values, on a SwingWorker background thread. The
 * constructor turns the chunk number and chunk size into a column range, and doInBackground simply
 * calls computeChunk. computeChunk picks one loop from the owner's createRejectionMap,
 * hasFrameWeights, createWeightMap and createNormalizationMap flags. Each loop gathers a pixel's
 * frame values into per-chunk buffers on the owner, hands them to SigmaClipper, then writes the
 * combined value and any requested extras into owner.grayValues[index]. All working buffers live
 * on the owner and are picked by this worker's index, so each running worker needs its own chunk
 * number.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.SwingWorker;

/**
 * Extends the raw SwingWorker type, so doInBackground is declared to return Object, and a caller
 * reading get() receives either the float array from computeChunk or null and has to cast it.
 */
class ChunkWorker2 extends SwingWorker
{

    /**
     * First column of this chunk in the owner's column buffers, set to chunk times span; for chunk
     * 3 and span 64 it is 192.
     */
    private int start;
    /**
     * Exclusive end column, start plus span; a loop leaves the range earlier only when a column
     * maps past the last image pixel or the worker is cancelled.
     */
    private int end;
    /**
     * Columns per chunk, and also the length of each section of the output row: combined values
     * fill slots 0 to span-1, and any extra output starts at span, 2*span or 3*span depending on
     * the flags.
     */
    private int span;
    /**
     * Selects this worker's row in every per-chunk buffer of the owner, including grayValues, so
     * two workers must never share an index.
     */
    private int index;
    /**
     * Passed unchanged to every clipFloatRows call; the loops for frames without weights call
     * clipFloatArray, which does not take it.
     */
    private int band;
    // Added to a column of the chunk to get the pixel position in the image
    private int offset;
    /**
     * Image column and row of the current pixel, recomputed only when the rejection method matches
     * one of four listed entries; otherwise they keep the last computed values, which start at
     * zero, and still go to clipFloatRows.
     */
    private int x;
    private int y;
    /**
     * Image pixel index of the current column, offset plus col, shared by all loops of this
     * instance; each worker has its own instance, so concurrent workers do not overwrite each
     * other's position.
     */
    private int position;
    // Reference to the enclosing object, used to
    // provide access to the nonstatic fields and
    // methods from outer class 
    final ImageIntegrator owner;

    // Constructor with the index of the chunk to be processed, the number of
    // columns in each chunk, the band and the offset of the first column.

    ChunkWorker2 ( ImageIntegrator owner, int chunk, int chunkSize, int preEvaluated, int preEvaluationOffset )
    {
        // Kept final so every loop reads flags, buffers and settings from the same owner for the
        // lifetime of the worker.
        this.owner = owner;
        span = chunkSize;
        // Chunk numbers start at zero, so chunk 0 covers columns 0 to span-1, and chunk 2 with
        // span 50 covers columns 100 to 149.
        start = chunk * span;
        end = start + span;
        // The preEvaluated constructor argument is stored as the band handed to each clipFloatRows
        // call.
        band = preEvaluated;
        offset = preEvaluationOffset;
        // Zero is the starting coordinate pair used until one of the four coordinate-needing
        // rejection methods first computes real values.
        x = 0;
        y = 0;
        // The chunk number doubles as the row into every owner buffer, so the owner must have
        // allocated each per-chunk buffer with at least as many rows as the highest chunk number
        // plus one, or indexing fails.
        index = chunk;
    }

    // Combines the pixels of all columns of this chunk, returns null when cancelled

    protected float[] computeChunk () 
    {
    // Sixteen almost identical loops follow, one for each combination of createRejectionMap,
    // hasFrameWeights, createWeightMap and createNormalizationMap. A change to one loop usually has to be
    // repeated in all the others.
    if ( !owner.createRejectionMap )
        // No rejection count
        {
            // Without a rejection count, the first choice is whether frames carry weights:
            // weighted loops fill value and weight pairs in frameData and use weighted statistics,
            // the others fill channelBuffer and use plain ones.
            if ( owner.hasFrameWeights )
                // Pixel values with noise estimates
                {
                    // createWeightMap asks for the average weight of the kept frames as an extra
                    // output section; it is consulted only on the weighted path.
                    if ( !owner.createWeightMap )
                        {
                            // createNormalizationMap asks for a deviation section; when both
                            // extras are wanted, the average weight comes first and the deviation
                            // after it.
                            if ( !owner.createNormalizationMap )
                                {

                                    // Result only
                                    int outIndex = 0;
                                    // Walks the chunk's columns while outIndex counts from zero,
                                    // so column start+k writes slot k of each section; a span of
                                    // zero skips the loop and returns the row untouched.
                                    for ( int col = start; col < end; col++ )
                                        {
                                            // With offset 0, span 100, chunk 9 and pixelCount 950,
                                            // positions run 900 to 949 and column 950 breaks out,
                                            // leaving slots 50 to 99 as they were.
                                            position = offset + col;
                                            // If pixelCount is zero the test becomes position >
                                            // -1, which holds for any nonnegative position, so the
                                            // loop stops at once.
                                            if ( position > ImageIntegrator.pixelCount - 1 )
                                            // Don't process outside the image
                                                {
                                                    break;
                                                }
                                            // Loads every frame's value at this column into
                                            // frameData[index], value at [0] and weight at [1];
                                            // the buffer needs at least frameCount rows and is
                                            // reused for every column.
                                            for ( int row = 0; row < owner.frameCount; row++ )
                                                {
                                                    owner.frameData[ index ][ row ][ 0 ] = owner.pixelStacks[ row ][ col ];
                                                    owner.frameData[ index ][ row ][ 1 ] = owner.weightStacks[ row ][ col ];
                                                }

                                            // Cancellation is checked before and after each costly
                                            // step. A cancelled chunk returns null, and
                                            // grayValues may then hold a partly written result.
                                            if ( isCancelled () )
                                                {
                                                    return null;
                                                }

                                            // The four tests are joined with the non-short-circuit
                                            // |, so all four equals calls run on each column; the
                                            // outcome equals that of || because equals has no side
                                            // effects.
                                            if ( ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 3 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 4 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 7 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 8 ] ) ) )
                                                {
                                                    // The position is split into image coordinates; with
                                                    // imageWidth 400 and position 1234, x becomes 34 and
                                                    // y becomes 3.
                                                    x = position % ImageIntegrator.imageWidth;
                                                    y = position / ImageIntegrator.imageWidth;
                                                }

                                            // Pixel rejection
                                            owner.filteredData[ index ] = SigmaClipper.clipFloatRows ( owner.inputPath, owner.frameData[ index ], owner.columnIndex, owner.outlierKappa, owner.diffractionProtection, 
                                                false, owner.isDithering, owner.scaledData[ index ], owner.filteredData[ index ], owner.cmykPixels[ index ], band, x, y, ( float ) ( owner.deltaE ) );


                                            // clipFloatRows receives the current
                                            // filteredData[index] as an argument and its return
                                            // value replaces it, so a later column may get the
                                            // same array back; a null return means no frame value
                                            // is combined for this pixel.
                                            if ( isCancelled () )
                                                {
                                                    return null;
                                                }

                                            // Computing the result value
                                            if ( owner.filteredData[ index ] == null )
                                                {
                                                    // No surviving data gives 0, so in the result
                                                    // section a pixel with nothing left reads the same
                                                    // as a pixel whose combined value is 0.
                                                    owner.grayValues[ index ][ outIndex ] = 0.0f;
                                                }
                                            else
                                                {
                                                    // If integrationMode matches neither entry, the result
                                                    // slot is left unchanged and keeps its previous
                                                    // content.
                                                    if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                                                    // AVERAGE_COMBINE
                                                        {
                                                            // The whole filtered array goes to weightedMean, so
                                                            // the statistic takes each value together with the
                                                            // weight stored beside it by the rejection step.
                                                            owner.grayValues[ index ][ outIndex ] = Statistics.weightedMean ( owner.filteredData[ index ] );
                                                        }
                                                    else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                                                    // MEDIAN_COMBINE
                                                        {
                                                            // The false flag passed to weightedMedian is the
                                                            // same in every call of this class.
                                                            owner.grayValues[ index ][ outIndex ] = Statistics.weightedMedian ( owner.filteredData[ index ], false );
                                                        }
                                                }
                                            // outIndex advances only after a column is fully
                                            // written, so it always equals the number of slots
                                            // filled in each section.
                                            outIndex++;

                                            // This last check lets cancellation stop the loop
                                            // between columns, so a cancel is seen before the next
                                            // column's values are copied.
                                            if ( isCancelled () )
                                                {
                                                    return null;
                                                }

                                        }
                                    // Returns the owner's row itself rather than a new array, so
                                    // the caller and the owner see the same data, including stale
                                    // slots beyond an early break.
                                    return owner.grayValues[ index ];
                                }

                            // Result and standard deviation
                            int outIndex = 0;
                            // Same column walk as the loop above, but each column also fills a
                            // second section starting at span.
                            for ( int col = start; col < end; col++ )
                                {
                                    position = offset + col;
                                    if ( position > ImageIntegrator.pixelCount - 1 )
                                    // Don't process outside the image
                                        {
                                            break;
                                        }
                                    // Values and weights are copied again for each column, so
                                    // frameData[index] holds only the current column's frames when
                                    // rejection runs.
                                    for ( int row = 0; row < owner.frameCount; row++ )
                                        {
                                            owner.frameData[ index ][ row ][ 0 ] = owner.pixelStacks[ row ][ col ];
                                            owner.frameData[ index ][ row ][ 1 ] = owner.weightStacks[ row ][ col ];
                                        }

                                    if ( isCancelled () )
                                        {
                                            return null;
                                        }

                                    // Coordinates are only needed by these four rejection methods;
                                    // for others x and y stay as previously set.
                                    if ( ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 3 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 4 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 7 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 8 ] ) ) )
                                        {
                                            x = position % ImageIntegrator.imageWidth;
                                            y = position / ImageIntegrator.imageWidth;
                                        }

                                    // Pixel rejection
                                    owner.filteredData[ index ] = SigmaClipper.clipFloatRows ( owner.inputPath, owner.frameData[ index ], owner.columnIndex, owner.outlierKappa, owner.diffractionProtection, 
                                        false, owner.isDithering, owner.scaledData[ index ], owner.filteredData[ index ], owner.cmykPixels[ index ], band, x, y, ( float ) ( owner.deltaE ) );


                                    // A cancel during rejection is noticed here, before any
                                    // statistic is written for the column.
                                    if ( isCancelled () )
                                        {
                                            return null;
                                        }

                                    // Computing the result and standard deviation values
                                    if ( owner.filteredData[ index ] == null )
                                        {
                                            owner.grayValues[ index ][ outIndex ] = 0.0f;
                                            // A pixel with nothing left also gets 0 in the
                                            // deviation section; with span 100, slot 7 writes 0 to
                                            // index 7 and to index 107.
                                            owner.grayValues[ index ][ span + outIndex ] = 0.0f;
                                        }
                                    else
                                        {
                                            if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                                            // AVERAGE_COMBINE
                                                {
                                                    // The result uses the weighted mean in average mode,
                                                    // while the deviation below is always taken around
                                                    // the weighted median.
                                                    owner.grayValues[ index ][ outIndex ] = Statistics.weightedMean ( owner.filteredData[ index ] );
                                                }
                                            else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                                            // MEDIAN_COMBINE
                                                {
                                                    owner.grayValues[ index ][ outIndex ] = Statistics.weightedMedian ( owner.filteredData[ index ], false );
                                                }
                                            // The spread is measured around the weighted median
                                            // whatever the integration mode, so this median is
                                            // computed even for averaging, and in median mode
                                            // weightedMedian runs twice per column.
                                            owner.grayValues[ index ][ span + outIndex ] = Statistics.weightedStdDevAroundCenter ( owner.filteredData[ index ], Statistics.weightedMedian ( owner.filteredData[ index ], false ), false );
                                        }
                                    outIndex++;


                                    if ( isCancelled () )
                                        {
                                            return null;
                                        }

                                }
                            // On this path the returned row holds results in slots 0 to span-1 and
                            // deviations in span to 2*span-1.
                            return owner.grayValues[ index ];
                        }

                    // Writing max values
                    if ( !owner.createNormalizationMap )
                        {
                            // Result and max
                            int outIndex = 0;
                            // Same walk, but the section at span now holds average weights rather
                            // than deviations, so the meaning of grayValues[index][span + k]
                            // depends on which flags are set.
                            for ( int col = start; col < end; col++ )
                                {
                                    position = offset + col;
                                    if ( position > ImageIntegrator.pixelCount - 1 )
                                    // Don't process outside the image
                                        {
                                            break;
                                        }
                                    // frameCount bounds the copy, so buffer rows beyond frameCount
                                    // keep values from earlier use.
                                    for ( int row = 0; row < owner.frameCount; row++ )
                                        {
                                            owner.frameData[ index ][ row ][ 0 ] = owner.pixelStacks[ row ][ col ];
                                            owner.frameData[ index ][ row ][ 1 ] = owner.weightStacks[ row ][ col ];
                                        }

                                    if ( isCancelled () )
                                        {
                                            return null;
                                        }

                                    // Coordinates are refreshed per column for these methods, so x
                                    // and y always match the current position when clipFloatRows
                                    // needs them.
                                    if ( ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 3 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 4 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 7 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 8 ] ) ) )
                                        {
                                            x = position % ImageIntegrator.imageWidth;
                                            y = position / ImageIntegrator.imageWidth;
                                        }

                                    // Pixel rejection
                                    owner.filteredData[ index ] = SigmaClipper.clipFloatRows ( owner.inputPath, owner.frameData[ index ], owner.columnIndex, owner.outlierKappa, owner.diffractionProtection, 
                                        false, owner.isDithering, owner.scaledData[ index ], owner.filteredData[ index ], owner.cmykPixels[ index ], band, x, y, ( float ) ( owner.deltaE ) );


                                    if ( isCancelled () )
                                        {
                                            return null;
                                        }

                                    // Computing the result and max values
                                    if ( owner.filteredData[ index ] == null )
                                        {
                                            // Both sections get 0 when rejection leaves nothing,
                                            // so an average weight of 0 in the output also marks
                                            // such pixels.
                                            owner.grayValues[ index ][ outIndex ] = 0.0f;
                                            owner.grayValues[ index ][ span + outIndex ] = 0.0f;
                                        }
                                    else
                                        {
                                            if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                                            // AVERAGE_COMBINE
                                                {
                                                    owner.grayValues[ index ][ outIndex ] = Statistics.weightedMean ( owner.filteredData[ index ] );
                                                }
                                            else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                                            // MEDIAN_COMBINE
                                                {
                                                    owner.grayValues[ index ][ outIndex ] = Statistics.weightedMedian ( owner.filteredData[ index ], false );
                                                }
                                            // averageWeight takes the whole filtered array, so the
                                            // weight figure covers only the frames that survived
                                            // rejection.
                                            owner.grayValues[ index ][ span + outIndex ] = Statistics.averageWeight ( owner.filteredData[ index ] );
                                        }
                                    outIndex++;


                                    if ( isCancelled () )
                                        {
                                            return null;
                                        }

                                }
                            // Returns results in the first section and average weights in the
                            // second.
                            return owner.grayValues[ index ];
                        }

                    // Result, max and standard deviation
                    int outIndex = 0;
                    // Both extras are requested here, so the row needs at least 3*span entries.
                    for ( int col = start; col < end; col++ )
                        {
                            position = offset + col;
                            if ( position > ImageIntegrator.pixelCount - 1 )
                            // Don't process outside the image
                                {
                                    break;
                                }
                            for ( int row = 0; row < owner.frameCount; row++ )
                                {
                                    // Values and weights share one row per frame, so the rejection
                                    // step can drop a value and its weight together.
                                    owner.frameData[ index ][ row ][ 0 ] = owner.pixelStacks[ row ][ col ];
                                    owner.frameData[ index ][ row ][ 1 ] = owner.weightStacks[ row ][ col ];
                                }

                            if ( isCancelled () )
                                {
                                    return null;
                                }

                            if ( ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 3 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 4 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 7 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 8 ] ) ) )
                                {
                                    // Integer division and remainder split the flat position into
                                    // column and row.
                                    x = position % ImageIntegrator.imageWidth;
                                    y = position / ImageIntegrator.imageWidth;
                                }

                            // Pixel rejection
                            owner.filteredData[ index ] = SigmaClipper.clipFloatRows ( owner.inputPath, owner.frameData[ index ], owner.columnIndex, owner.outlierKappa, owner.diffractionProtection, 
                                false, owner.isDithering, owner.scaledData[ index ], owner.filteredData[ index ], owner.cmykPixels[ index ], band, x, y, ( float ) ( owner.deltaE ) );


                            if ( isCancelled () )
                                {
                                    return null;
                                }

                            // Computing the result, max and standard deviation values
                            if ( owner.filteredData[ index ] == null )
                                {
                                    // With span 64 and slot 10, a pixel with nothing left writes 0
                                    // to indices 10, 74 and 138.
                                    owner.grayValues[ index ][ outIndex ] = 0.0f;
                                    owner.grayValues[ index ][ span + outIndex ] = 0.0f;
                                    owner.grayValues[ index ][ 2*span + outIndex ] = 0.0f;
                                }
                            else
                                {
                                    if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                                    // AVERAGE_COMBINE
                                        {
                                            owner.grayValues[ index ][ outIndex ] = Statistics.weightedMean ( owner.filteredData[ index ] );
                                        }
                                    else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                                    // MEDIAN_COMBINE
                                        {
                                            owner.grayValues[ index ][ outIndex ] = Statistics.weightedMedian ( owner.filteredData[ index ], false );
                                        }
                                    // The average weight fills the second section and the
                                    // deviation the third, matching the order in which the two
                                    // flags were tested.
                                    owner.grayValues[ index ][ span + outIndex ] = Statistics.averageWeight ( owner.filteredData[ index ] );
                                    // As in the other weighted loops, the deviation is taken
                                    // around the weighted median regardless of integration mode.
                                    owner.grayValues[ index ][ 2*span + outIndex ] = Statistics.weightedStdDevAroundCenter ( owner.filteredData[ index ], Statistics.weightedMedian ( owner.filteredData[ index ], false ), false );
                                }
                            outIndex++;


                            if ( isCancelled () )
                                {
                                    return null;
                                }

                        }
                    // The returned row carries result, average weight and deviation sections, in
                    // that order.
                    return owner.grayValues[ index ];
                }

            // Pixel values only, no noise estimates
            if ( !owner.createNormalizationMap )
                {

                    // Result only
                    int outIndex = 0;
                    // Unweighted path: each frame contributes one float to channelBuffer[index],
                    // and clipFloatArray works on that flat array.
                    for ( int col = start; col < end; col++ )
                        {
                            position = offset + col;
                            // The same past-the-end test applies, so a last partial chunk stops at
                            // the final image pixel.
                            if ( position > ImageIntegrator.pixelCount - 1 )
                            // Don't process outside the image
                                {
                                    break;
                                }
                            for ( int row = 0; row < owner.frameCount; row++ )
                                {
                                    // channelBuffer[index] must have at least frameCount entries;
                                    // entries beyond frameCount are not cleared and still go to
                                    // the rejection call.
                                    owner.channelBuffer[ index ][ row ] = owner.pixelStacks[ row ][ col ];
                                }

                            if ( isCancelled () )
                                {
                                    return null;
                                }
                            // Pixel rejection with no noise estimates
                            owner.auxBuffer[ index ] = SigmaClipper.clipFloatArray ( owner.inputPath, owner.channelBuffer[ index ], owner.columnIndex, owner.outlierKappa, 
                                false, owner.isDithering, owner.blueValues[ index ], owner.auxBuffer[ index ], owner.alphaValues[ index ] );

                            // clipFloatArray gets the previous auxBuffer[index] and its return
                            // value replaces it, following the same reuse pattern as the weighted
                            // path; null means nothing is kept.
                            if ( isCancelled () )
                                {
                                    return null;
                                }

                            // Computing the result value
                            if ( owner.auxBuffer[ index ] == null )
                                {
                                    // A pixel with no kept values gets 0 in the single result
                                    // section.
                                    owner.grayValues[ index ][ outIndex ] = 0.0f;
                                }
                            else
                                {
                                    if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                                    // AVERAGE_COMBINE
                                        {
                                            // Plain mean of the kept values, since this path has
                                            // no weights.
                                            owner.grayValues[ index ][ outIndex ] = Statistics.mean ( owner.auxBuffer[ index ] );
                                        }
                                    else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                                    // MEDIAN_COMBINE
                                        {
                                            owner.grayValues[ index ][ outIndex ] = Statistics.median ( owner.auxBuffer[ index ], false );
                                        }
                                }
                            // Only the result section exists on this path, so outIndex never
                            // reaches past span.
                            outIndex++;


                            if ( isCancelled () )
                                {
                                    return null;
                                }

                        }
                    // The returned row holds only results, in slots 0 to span-1.
                    return owner.grayValues[ index ];
                }

            // Result and standard deviation
            int outIndex = 0;
            // Unweighted loop writing results and a deviation section starting at span.
            for ( int col = start; col < end; col++ )
                {
                    position = offset + col;
                    if ( position > ImageIntegrator.pixelCount - 1 )
                    // Don't process outside the image
                        {
                            break;
                        }
                    for ( int row = 0; row < owner.frameCount; row++ )
                        {
                            // Each column overwrites channelBuffer[index] entry by entry for rows
                            // 0 to frameCount-1.
                            owner.channelBuffer[ index ][ row ] = owner.pixelStacks[ row ][ col ];
                        }

                    if ( isCancelled () )
                        {
                            return null;
                        }
                    // Pixel rejection with no noise estimates
                    owner.auxBuffer[ index ] = SigmaClipper.clipFloatArray ( owner.inputPath, owner.channelBuffer[ index ], owner.columnIndex, owner.outlierKappa, 
                        false, owner.isDithering, owner.blueValues[ index ], owner.auxBuffer[ index ], owner.alphaValues[ index ] );

                    // Cancellation during clipFloatArray is seen here, before the statistics are
                    // computed.
                    if ( isCancelled () )
                        {
                            return null;
                        }

                    // Computing the result and standard deviation values
                    if ( owner.auxBuffer[ index ] == null )
                        {
                            owner.grayValues[ index ][ outIndex ] = 0.0f;
                            // Both sections get 0 when nothing survives, keeping results and
                            // deviations aligned slot for slot.
                            owner.grayValues[ index ][ span + outIndex ] = 0.0f;
                        }
                    else
                        {
                            if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                            // AVERAGE_COMBINE
                                {
                                    owner.grayValues[ index ][ outIndex ] = Statistics.mean ( owner.auxBuffer[ index ] );
                                }
                            else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                            // MEDIAN_COMBINE
                                {
                                    owner.grayValues[ index ][ outIndex ] = Statistics.median ( owner.auxBuffer[ index ], false );
                                }
                            // The deviation here comes from Statistics.stdDev on the kept values,
                            // with no centre passed in, unlike the weighted loops that pass the
                            // weighted median.
                            owner.grayValues[ index ][ span + outIndex ] = Statistics.stdDev ( owner.auxBuffer[ index ], false );
                        }
                    outIndex++;


                    if ( isCancelled () )
                        {
                            return null;
                        }

                }
            // End of the branches without a rejection count; the returned row carries results and
            // deviations.
            return owner.grayValues[ index ];
        }

    // Counting the rejected pixels, stored right after the result
    if ( owner.hasFrameWeights )
        // Pixel values with noise estimates
        {
            // With a rejection count, the count section takes position span and every other extra
            // section shifts up by one span.
            if ( !owner.createWeightMap )
                {
                    // Neither extra is requested here, so the row holds results and counts only.
                    if ( !owner.createNormalizationMap )
                        {

                            // Result and rejection count
                            int outIndex = 0;
                            // Each column restarts n at zero, so zero counts never carry over
                            // between pixels.
                            for ( int col = start; col < end; col++ )
                                {
                                    position = offset + col;
                                    if ( position > ImageIntegrator.pixelCount - 1 )
                                    // Don't process outside the image
                                        {
                                            break;
                                        }
                                    // n counts frames whose value is exactly 0.0, and only while
                                    // dithering is on; those frames are left out of the rejection
                                    // count, and with dithering off n stays 0.
                                    int n = 0;
                                    for ( int row = 0; row < owner.frameCount; row++ )
                                        {
                                            owner.frameData[ index ][ row ][ 0 ] = owner.pixelStacks[ row ][ col ];
                                            owner.frameData[ index ][ row ][ 1 ] = owner.weightStacks[ row ][ col ];
                                            if ( owner.isDithering )
                                                {                                           
                                                    // The zero test reads the value just copied, so it
                                                    // sees the same data the rejection step will see.
                                                    if ( owner.frameData[ index ][ row ][ 0 ] == 0.0F )
                                                        {
                                                            n++;
                                                        }
                                                }
                                        }

                                    if ( isCancelled () )
                                        {
                                            return null;
                                        }

                                    // Coordinates are computed after the copy and before
                                    // rejection, as in the loops without a count.
                                    if ( ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 3 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 4 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 7 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 8 ] ) ) )
                                        {
                                            x = position % ImageIntegrator.imageWidth;
                                            y = position / ImageIntegrator.imageWidth;
                                        }

                                    // Pixel rejection
                                    owner.filteredData[ index ] = SigmaClipper.clipFloatRows ( owner.inputPath, owner.frameData[ index ], owner.columnIndex, owner.outlierKappa, owner.diffractionProtection, 
                                        false, owner.isDithering, owner.scaledData[ index ], owner.filteredData[ index ], owner.cmykPixels[ index ], band, x, y, ( float ) ( owner.deltaE ) );


                                    if ( isCancelled () )
                                        {
                                            return null;
                                        }

                                    // Computing the result and rejection count values
                                    if ( owner.filteredData[ index ] == null )
                                        {
                                            owner.grayValues[ index ][ outIndex ] = 0.0f;
                                            // When nothing survives, every frame except the zero
                                            // ones counts as rejected: a buffer of 12 rows with n
                                            // = 3 stores 9.
                                            owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.frameData[ index ].length - n );
                                        }
                                    else
                                        {
                                            if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                                            // AVERAGE_COMBINE
                                                {
                                                    owner.grayValues[ index ][ outIndex ] = Statistics.weightedMean ( owner.filteredData[ index ] );
                                                }
                                            else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                                            // MEDIAN_COMBINE
                                                {
                                                    owner.grayValues[ index ][ outIndex ] = Statistics.weightedMedian ( owner.filteredData[ index ], false );
                                                }
                                            // Count equals buffer rows minus zero frames minus
                                            // kept values: 12 rows, n = 3 and 7 kept give 2. It
                                            // uses the buffer's row count, not frameCount, and the
                                            // short cast cuts the value to 16 bits before it is
                                            // widened back to float.
                                            owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.frameData[ index ].length - n - owner.filteredData[ index ].length );
                                        }
                                    outIndex++;


                                    if ( isCancelled () )
                                        {
                                            return null;
                                        }

                                }
                            // The returned row holds results then rejection counts, each span
                            // long.
                            return owner.grayValues[ index ];
                        }

                    // Result, rejection count and standard deviation
                    int outIndex = 0;
                    // Counts at span and deviations at 2*span, so the row needs at least 3*span
                    // entries.
                    for ( int col = start; col < end; col++ )
                        {
                            position = offset + col;
                            if ( position > ImageIntegrator.pixelCount - 1 )
                            // Don't process outside the image
                                {
                                    break;
                                }
                            int n = 0;
                            // Copying and zero counting happen in one pass over the frames.
                            for ( int row = 0; row < owner.frameCount; row++ )
                                {
                                    owner.frameData[ index ][ row ][ 0 ] = owner.pixelStacks[ row ][ col ];
                                    owner.frameData[ index ][ row ][ 1 ] = owner.weightStacks[ row ][ col ];
                                    if ( owner.isDithering )
                                        {
                                            if ( owner.frameData[ index ][ row ][ 0 ] == 0.0F )
                                                {
                                                    n++;
                                                }
                                        }
                                }

                            if ( isCancelled () )
                                {
                                    return null;
                                }

                            if ( ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 3 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 4 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 7 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 8 ] ) ) )
                                {
                                    x = position % ImageIntegrator.imageWidth;
                                    y = position / ImageIntegrator.imageWidth;
                                }

                            // Pixel rejection
                            owner.filteredData[ index ] = SigmaClipper.clipFloatRows ( owner.inputPath, owner.frameData[ index ], owner.columnIndex, owner.outlierKappa, owner.diffractionProtection, 
                                false, owner.isDithering, owner.scaledData[ index ], owner.filteredData[ index ], owner.cmykPixels[ index ], band, x, y, ( float ) ( owner.deltaE ) );


                            if ( isCancelled () )
                                {
                                    return null;
                                }

                            // Computing the result, rejection count and standard deviation values
                            if ( owner.filteredData[ index ] == null )
                                {
                                    owner.grayValues[ index ][ outIndex ] = 0.0f;
                                    // A pixel with nothing left still gets a count of all non-zero
                                    // frames, while its result and deviation are 0.
                                    owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.frameData[ index ].length - n );
                                    owner.grayValues[ index ][ 2*span + outIndex ] = 0.0f;
                                }
                            else
                                {
                                    if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                                    // AVERAGE_COMBINE
                                        {
                                            owner.grayValues[ index ][ outIndex ] = Statistics.weightedMean ( owner.filteredData[ index ] );
                                        }
                                    else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                                    // MEDIAN_COMBINE
                                        {
                                            owner.grayValues[ index ][ outIndex ] = Statistics.weightedMedian ( owner.filteredData[ index ], false );
                                        }
                                    // The same count formula as in the loop above, using the row
                                    // count of frameData[index].
                                    owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.frameData[ index ].length - n - owner.filteredData[ index ].length );
                                    // Deviation at 2*span, measured around the weighted median
                                    // whatever the mode.
                                    owner.grayValues[ index ][ 2*span + outIndex ] = Statistics.weightedStdDevAroundCenter ( owner.filteredData[ index ], Statistics.weightedMedian ( owner.filteredData[ index ], false ), false );
                                }
                            outIndex++;


                            if ( isCancelled () )
                                {
                                    return null;
                                }

                        }
                    // Returned sections: result, rejection count, deviation.
                    return owner.grayValues[ index ];
                }

            // Writing max values
            if ( !owner.createNormalizationMap )
                {

                    // Result, rejection count and max
                    int outIndex = 0;
                    // Counts at span and average weights at 2*span for this combination of flags.
                    for ( int col = start; col < end; col++ )
                        {
                            position = offset + col;
                            if ( position > ImageIntegrator.pixelCount - 1 )
                            // Don't process outside the image
                                {
                                    break;
                                }
                            int n = 0;
                            // When dithering is off the inner test never runs and n remains 0 for
                            // every pixel.
                            for ( int row = 0; row < owner.frameCount; row++ )
                                {
                                    owner.frameData[ index ][ row ][ 0 ] = owner.pixelStacks[ row ][ col ];
                                    owner.frameData[ index ][ row ][ 1 ] = owner.weightStacks[ row ][ col ];
                                    if ( owner.isDithering )
                                        {
                                            if ( owner.frameData[ index ][ row ][ 0 ] == 0.0F )
                                                {
                                                    n++;
                                                }
                                        }
                                }

                            if ( isCancelled () )
                                {
                                    return null;
                                }

                            if ( ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 3 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 4 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 7 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 8 ] ) ) )
                                {
                                    x = position % ImageIntegrator.imageWidth;
                                    y = position / ImageIntegrator.imageWidth;
                                }

                            // Pixel rejection
                            owner.filteredData[ index ] = SigmaClipper.clipFloatRows ( owner.inputPath, owner.frameData[ index ], owner.columnIndex, owner.outlierKappa, owner.diffractionProtection, 
                                false, owner.isDithering, owner.scaledData[ index ], owner.filteredData[ index ], owner.cmykPixels[ index ], band, x, y, ( float ) ( owner.deltaE ) );


                            if ( isCancelled () )
                                {
                                    return null;
                                }

                            // Computing the result, rejection count and max values
                            if ( owner.filteredData[ index ] == null )
                                {
                                    // With span 32 and slot 5, a pixel with nothing left writes 0
                                    // at 5, its count at 37 and 0 at 69.
                                    owner.grayValues[ index ][ outIndex ] = 0.0f;
                                    owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.frameData[ index ].length - n );
                                    owner.grayValues[ index ][ 2*span + outIndex ] = 0.0f;
                                }
                            else
                                {
                                    if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                                    // AVERAGE_COMBINE
                                        {
                                            owner.grayValues[ index ][ outIndex ] = Statistics.weightedMean ( owner.filteredData[ index ] );
                                        }
                                    else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                                    // MEDIAN_COMBINE
                                        {
                                            owner.grayValues[ index ][ outIndex ] = Statistics.weightedMedian ( owner.filteredData[ index ], false );
                                        }
                                    // Count first, then average weight, the same order as the
                                    // sections are laid out.
                                    owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.frameData[ index ].length - n - owner.filteredData[ index ].length );
                                    // The weight figure covers only the values that survived
                                    // rejection.
                                    owner.grayValues[ index ][ 2*span + outIndex ] = Statistics.averageWeight ( owner.filteredData[ index ] );
                                }
                            outIndex++;


                            if ( isCancelled () )
                                {
                                    return null;
                                }

                        }
                    // Returned sections: result, rejection count, average weight.
                    return owner.grayValues[ index ];
                }

            // Result, rejection count, max and standard deviation
            int outIndex = 0;
            // All extras at once: count at span, average weight at 2*span, deviation at 3*span, so
            // the row needs at least 4*span entries.
            for ( int col = start; col < end; col++ )
                {
                    position = offset + col;
                    if ( position > ImageIntegrator.pixelCount - 1 )
                    // Don't process outside the image
                        {
                            break;
                        }
                    int n = 0;
                    // Values, weights and the zero count are gathered for every frame before
                    // cancellation is checked.
                    for ( int row = 0; row < owner.frameCount; row++ )
                        {
                            owner.frameData[ index ][ row ][ 0 ] = owner.pixelStacks[ row ][ col ];
                            owner.frameData[ index ][ row ][ 1 ] = owner.weightStacks[ row ][ col ];
                            if ( owner.isDithering )
                                {
                                    if ( owner.frameData[ index ][ row ][ 0 ] == 0.0F )
                                        {
                                            n++;
                                        }
                                }
                        }

                    if ( isCancelled () )
                        {
                            return null;
                        }                     
                    
                    // Coordinates again only for the four listed methods; the call below always
                    // receives x and y.
                    if ( ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 3 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 4 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 7 ] ) ) | ( owner.inputPath.equals ( TalbeVik.rejectionMethods[ 8 ] ) ) )
                        {
                            x = position % ImageIntegrator.imageWidth;
                            y = position / ImageIntegrator.imageWidth;
                        }

                    // Pixel rejection
                    owner.filteredData[ index ] = SigmaClipper.clipFloatRows ( owner.inputPath, owner.frameData[ index ], owner.columnIndex, owner.outlierKappa, owner.diffractionProtection, 
                        false, owner.isDithering, owner.scaledData[ index ], owner.filteredData[ index ], owner.cmykPixels[ index ], band, x, y, ( float ) ( owner.deltaE ) );


                    if ( isCancelled () )
                        {
                            return null;
                        }

                    // Computing the result, rejection count, max and standard deviation values
                    if ( owner.filteredData[ index ] == null )
                        {
                            // With span 50 and slot 4, a pixel with nothing left writes 0 at 4,
                            // its count at 54, and 0 at 104 and 154.
                            owner.grayValues[ index ][ outIndex ] = 0.0f;
                            owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.frameData[ index ].length - n );
                            owner.grayValues[ index ][ 2*span + outIndex ] = 0.0f;
                            owner.grayValues[ index ][ 3*span + outIndex ] = 0.0f;
                        }
                    else
                        {
                            if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                            // AVERAGE_COMBINE
                                {
                                    owner.grayValues[ index ][ outIndex ] = Statistics.weightedMean ( owner.filteredData[ index ] );
                                }
                            else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                            // MEDIAN_COMBINE
                                {
                                    owner.grayValues[ index ][ outIndex ] = Statistics.weightedMedian ( owner.filteredData[ index ], false );
                                }
                            // Count is rows minus zero frames minus kept values, cast through
                            // short.
                            owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.frameData[ index ].length - n - owner.filteredData[ index ].length );
                            owner.grayValues[ index ][ 2*span + outIndex ] = Statistics.averageWeight ( owner.filteredData[ index ] );
                            // Deviation in the fourth section, again centred on the weighted
                            // median.
                            owner.grayValues[ index ][ 3*span + outIndex ] = Statistics.weightedStdDevAroundCenter ( owner.filteredData[ index ], Statistics.weightedMedian ( owner.filteredData[ index ], false ), false );
                        }
                    outIndex++;


                    if ( isCancelled () )
                        {
                            return null;
                        }

                }
            // Returned sections: result, rejection count, average weight, deviation.
            return owner.grayValues[ index ];
        }

    // Pixel values only, no noise estimates
    if ( !owner.createNormalizationMap )
        {

            // Result and rejection count
            int outIndex = 0;
            // Unweighted path with counts: channelBuffer[index] holds one value per frame and zero
            // values are counted while copying.
            for ( int col = start; col < end; col++ )
                {
                    position = offset + col;
                    if ( position > ImageIntegrator.pixelCount - 1 )
                    // Don't process outside the image
                        {
                            break;
                        }
                    int n = 0;
                    // n resets for each column and counts exact zeros only when dithering is on.
                    for ( int row = 0; row < owner.frameCount; row++ )
                        {
                            owner.channelBuffer[ index ][ row ] = owner.pixelStacks[ row ][ col ];
                            if ( owner.isDithering )
                                {
                                    if ( owner.channelBuffer[ index ][ row ] == 0.0F )
                                        {
                                            n++;
                                        }
                                }
                        }

                    if ( isCancelled () )
                        {
                            return null;
                        }
                    // Pixel rejection with no noise estimates
                    owner.auxBuffer[ index ] = SigmaClipper.clipFloatArray ( owner.inputPath, owner.channelBuffer[ index ], owner.columnIndex, owner.outlierKappa, 
                        false, owner.isDithering, owner.blueValues[ index ], owner.auxBuffer[ index ], owner.alphaValues[ index ] );

                    if ( isCancelled () )
                        {
                            return null;
                        }

                    // Computing the result and rejection count values
                    if ( owner.auxBuffer[ index ] == null )
                        {
                            owner.grayValues[ index ][ outIndex ] = 0.0f;
                            // With nothing kept, the count is the length of channelBuffer[index]
                            // minus the zero frames, so a buffer longer than frameCount adds its
                            // extra entries to the count.
                            owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.channelBuffer[ index ].length - n );
                        }
                    else
                        {
                            if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                            // AVERAGE_COMBINE
                                {
                                    owner.grayValues[ index ][ outIndex ] = Statistics.mean ( owner.auxBuffer[ index ] );
                                }
                            else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                            // MEDIAN_COMBINE
                                {
                                    owner.grayValues[ index ][ outIndex ] = Statistics.median ( owner.auxBuffer[ index ], false );
                                }
                            // Count equals buffer length minus zero frames minus kept values: 10
                            // entries, n = 1 and 6 kept give 3.
                            owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.channelBuffer[ index ].length - n - owner.auxBuffer[ index ].length );
                        }
                    outIndex++;


                    if ( isCancelled () )
                        {
                            return null;
                        }

                }
            // Returned sections: result and rejection count.
            return owner.grayValues[ index ];
        }

    // Result, rejection count and standard deviation
    int outIndex = 0;
    // Last combination: unweighted values with counts and a deviation section at 2*span.
    for ( int col = start; col < end; col++ )
        {
            position = offset + col;
            if ( position > ImageIntegrator.pixelCount - 1 )
            // Don't process outside the image
                {
                    break;
                }
            int n = 0;
            // Copy and zero count in one pass, as in the other counting loops.
            for ( int row = 0; row < owner.frameCount; row++ )
                {
                    owner.channelBuffer[ index ][ row ] = owner.pixelStacks[ row ][ col ];
                    if ( owner.isDithering )
                        {
                            if ( owner.channelBuffer[ index ][ row ] == 0.0F )
                                {
                                    n++;
                                }
                        }
                }

            if ( isCancelled () )
                {
                    return null;
                }
            // Pixel rejection with no noise estimates
            owner.auxBuffer[ index ] = SigmaClipper.clipFloatArray ( owner.inputPath, owner.channelBuffer[ index ], owner.columnIndex, owner.outlierKappa, 
                false, owner.isDithering, owner.blueValues[ index ], owner.auxBuffer[ index ], owner.alphaValues[ index ] );

            if ( isCancelled () )
                {
                    return null;
                }

            // Computing the result, rejection count and standard deviation values
            if ( owner.auxBuffer[ index ] == null )
                {
                    owner.grayValues[ index ][ outIndex ] = 0.0f;
                    owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.channelBuffer[ index ].length - n );
                    // A pixel with nothing left gets 0 for result and deviation but still a count.
                    owner.grayValues[ index ][ 2*span + outIndex ] = 0.0f;
                }
            else
                {
                    if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 0 ] ) )
                    // AVERAGE_COMBINE
                        {
                            owner.grayValues[ index ][ outIndex ] = Statistics.mean ( owner.auxBuffer[ index ] );
                        }
                    else if ( owner.integrationMode.equals ( TalbeVik.combineMethods[ 1 ] ) )
                    // MEDIAN_COMBINE
                        {
                            owner.grayValues[ index ][ outIndex ] = Statistics.median ( owner.auxBuffer[ index ], false );
                        }
                    // The count uses channelBuffer[index].length as the total, so it matches
                    // frameCount only when the buffer was sized exactly to it.
                    owner.grayValues[ index ][ span + outIndex ] = ( short ) ( owner.channelBuffer[ index ].length - n - owner.auxBuffer[ index ].length );
                    // Plain stdDev of the kept values, placed after the count section.
                    owner.grayValues[ index ][ 2*span + outIndex ] = Statistics.stdDev ( owner.auxBuffer[ index ], false );
                }
            outIndex++;


            if ( isCancelled () )
                {
                    return null;
                }

        }
    // Returned sections: result, rejection count, deviation.
    return owner.grayValues[ index ];
    }

    /*
     *   This method is called in background when execute () is invoked.
     *   Should call the time consuming image computation.
     */
    @Override
    protected Object doInBackground ()
    {
        // Runs on the SwingWorker background thread once execute() is called; the float array or
        // null that computeChunk returns becomes the worker's result.
        return computeChunk ();
    }
}
