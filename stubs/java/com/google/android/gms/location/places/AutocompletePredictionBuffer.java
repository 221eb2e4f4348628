// Stand-in for Google Play services' AutocompletePredictionBuffer: the predictions a
// getAutocompletePredictions call found.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> implements Result {

    private final Status status;

    AutocompletePredictionBuffer(List<AutocompletePrediction> predictions, Status status) {
        super(predictions);
        // The caller supplies this status; Play services reads it from a DataHolder.
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
