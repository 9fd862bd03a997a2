/*
 * Describes one instance-state change as a Serializable bean. Its public fields are named like the
 * incoming JSON keys. The STATE and ACTION enums map the raw Integer codes held in State and
 * Action to typed values, and each STATE also carries a matching Constants.INSTANCE_STATE.
 */
package tv.simple.model.event;

import java.io.Serializable;

import tv.simple.config.Constants;

public class EventInstanceState implements Serializable {
    public static final String EVENT_INSTANCE_STATE_KEY = "EVENT_INSTANCE_STATE_KEY";

    public Integer Action;
    public boolean IsSeriesRecording;
    public String InstanceId;
    public Integer State;
    public String Id;

    public enum STATE {
        CONFLICT(1, Constants.INSTANCE_STATE.CONFLICT),
        IN_RECORD(2, Constants.INSTANCE_STATE.IN_RECORD),
        LIBRARY(3, Constants.INSTANCE_STATE.LIBRARY),
        RECORD(4, Constants.INSTANCE_STATE.RECORD),
        REQUESTED(5, Constants.INSTANCE_STATE.REQUESTED),
        NONE(null, Constants.INSTANCE_STATE.NONE);

        private final Integer mValue;
        private final Constants.INSTANCE_STATE mInstanceState;
        private STATE(Integer value, Constants.INSTANCE_STATE state){
            mValue = value;
            mInstanceState = state;
        }

        public Integer toInt(){
            return mValue;
        }

        public Constants.INSTANCE_STATE toInstanceState(){
            return mInstanceState;
        }

        /**
         * Compares by value, not reference, and null matches NONE because NONE's code is null.
         * Example: 3 gives LIBRARY; null, 0 and 7 all give NONE.
         */
        public static STATE fromInt(Integer in){
            for(STATE tmp : STATE.values()){
                if(in == null && tmp.toInt() == null || in != null && in.equals(tmp.toInt())){
                    return tmp;
                }
            }

            return NONE;
        }
    }

    public enum ACTION {
        DELETE(0),
        INSERT(1),
        SELECT(2),
        UPDATE(3);

        private final int mValue;
        private ACTION(int value){
            mValue = value;
        }

        public int toInt(){
            return mValue;
        }

        /**
         * Unlike STATE.fromInt, a null or unknown code gives null, not a default. Example: 2 gives
         * SELECT and 9 gives null.
         */
        public static ACTION fromInt(Integer in){
            for(ACTION tmp : ACTION.values()){
                if(in != null && in.equals(tmp.toInt())){
                    return tmp;
                }
            }

            return null;
        }
    }
}
