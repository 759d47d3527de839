package cn.pelvalor.bracelet.bluetooth.search;

/**
 * A search: an LE scan of the given duration (ms), run the given number of times in a row.
 */
public class SearchRequest {

    /**
     * Both stay 0 unless searchBluetoothLeDevice sets them. (5000, 3) means three 5 s scans, about
     * 15 s in all.
     */
    private int duration;
    private int times;

    public int getDuration() {
        return duration;
    }

    public int getTimes() {
        return times;
    }

    public static class Builder {

        private final SearchRequest request = new SearchRequest();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            request.duration = duration;
            request.times = times;
            return this;
        }

        /**
         * Gives back the same instance, so later builder calls change requests already built.
         */
        public SearchRequest build() {
            return request;
        }
    }
}
