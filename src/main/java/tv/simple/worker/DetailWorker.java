/*
 * Starts, stops and deletes recordings by pairing each API request with an EventSequenceListener
 * that waits for matching instance-state events delivered through an IGenericContextEventWorker.
 * Each flow connects the event worker first, registers the listener and only then sends the
 * request, so the confirming events cannot arrive before anything is listening. Start and stop
 * return promises that resolve with the final EventInstanceState. Bulk deletion tracks the
 * individual deletions through one AfterDeferred and shows a spinner until it settles. A
 * connection failure rejects every flow, and starting and deleting also reject on timeout.
 */
package tv.simple.worker;

import android.os.Handler;
import android.util.Pair;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.AfterDeferred;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

import tv.simple.R;
import tv.simple.api.Request;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.mixins.activities.SimpleTvLoadingSpinner;
import tv.simple.model.ScheduleConflict;
import tv.simple.model.adapter.toModel.ScheduleConflictAdapter;
import tv.simple.model.event.EventInstanceState;
import tv.simple.worker.event.EventSequenceListener;

public class DetailWorker {
   private final Base mBase;
   public static final String TAG = "DETAIL_WORKER";
   /**
    * Thirty-second limit used as the step timeout when starting a recording and as the fallback
    * timer for each single deletion.
    */
   private static final long DELETE_RECORDING_TIMEOUT_MS = 30000;


   public DetailWorker(Base base) {
      mBase = base;
   }

   /**
    * Resolves with the state the listener delivers once its expected events arrive: actions DELETE
    * and UPDATE with states NONE and LIBRARY. No timeout is set, so if the request succeeds but
    * those events never arrive, the promise stays pending.
    */
   public Promise<EventInstanceState, Void, Void> stopRecording(final IGenericContextEventWorker eventWorker, final String instanceId, final Base activity) {
      final DeferredObject<EventInstanceState, Void, Void> deferredObject = new DeferredObject<EventInstanceState, Void, Void>();

      final EventSequenceListener sequenceListener = new EventSequenceListener(null, new IListener<EventInstanceState>() {

         @Override
         public void onComplete(EventInstanceState instanceState) {
            Log.d(TAG, "DONE -----------> DELETING");
            // The isPending check stops a late completion from resolving a promise that a failed
            // request has already rejected.
            if (deferredObject.isPending()) {
               deferredObject.resolve(instanceState);
            }
         }

      });
      sequenceListener.addNextEvent(Arrays.asList(EventInstanceState.ACTION.DELETE, EventInstanceState.ACTION.UPDATE)
              , Arrays.asList(EventInstanceState.STATE.NONE, EventInstanceState.STATE.LIBRARY));

      eventWorker
              .connect(activity)
              .done(new DoneCallback<Void>() {
                 @Override
                 public void onDone(Void aVoid) {
                    // Registering before the request is sent means the confirming events cannot be
                    // missed.
                    eventWorker.registerEventSequenceListener(sequenceListener);
                    sendStopRecordingRequest(instanceId, activity)
                            .fail(new FailCallback<ApiCall.Error>() {
                               @Override
                               public void onFail(ApiCall.Error error) {
                                  // Request errors are reduced to a rejection with null.
                                  deferredObject.reject(null);
                               }
                            });
                 }
              })
              .fail(new FailCallback<Void>() {
                 @Override
                 public void onFail(Void aVoid) {
                    // Connecting failed, so the listener is unregistered before the promise is
                    // rejected.
                    eventWorker.removeEventSequenceListener(sequenceListener);
                    deferredObject.reject(null);
                 }
              });

      return deferredObject.promise();
   }

   public Promise<JSONObject, ApiCall.Error, Void> sendStopRecordingRequest(String instanceId, final Base activity) {
      Log.d(TAG, "--- delete ---");

      // The format string has no placeholder, so the body is always {} and the instance id travels
      // only in the instanceid header.
      final String body = String.format("{}", instanceId);
      List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
      headers.add(new Pair<String, String>("instanceid", instanceId));
      // Uses the same endpoint as starting a recording; the DELETE verb set below is what turns
      // this into a stop request.
      ApiCall call = new ApiCall(Request.Methods.SCHEDULE_RECORD_INSTANCE, headers, activity);
      return call
              .turnOffSpinner()
              .setVerb(Request.VERB.DELETE)
              .setBody(body)
              .make();
   }

   /**
    * Unlike stopping, this listener is given the instance id. It expects an UPDATE event with
    * state RECORD or IN_RECORD. The promise rejects with a ScheduleConflict if the request fails,
    * and with null if connecting fails or the step times out.
    */
   public Promise<EventInstanceState, ScheduleConflict, Void> startRecording(final IGenericContextEventWorker eventWorker, final String instanceId, final Base activity) {
      final DeferredObject<EventInstanceState, ScheduleConflict, Void> deferredObject = new DeferredObject<EventInstanceState, ScheduleConflict, Void>();

      final EventSequenceListener sequenceListener = new EventSequenceListener(instanceId, new IListener<EventInstanceState>() {

         @Override
         public void onComplete(EventInstanceState instanceState) {
            Log.d(TAG, "SEQUENCE LISTENER ----------> DONE!");
            if (deferredObject.isPending()) {
               deferredObject.resolve(instanceState);
            }
         }

      });
      // The first callback only logs. The callback passed after DELETE_RECORDING_TIMEOUT_MS
      // rejects the promise with null if it is still pending.
      sequenceListener.addNextEvent(Arrays.asList(EventInstanceState.ACTION.UPDATE)
              , Arrays.asList(EventInstanceState.STATE.RECORD, EventInstanceState.STATE.IN_RECORD)
              , new IListener<Void>() {
         @Override
         public void onComplete(Void aVoid) {
            Log.d(TAG, "UPDATE ----------------> RECORD!");
         }
      }
              , DELETE_RECORDING_TIMEOUT_MS
              , new IListener<Void>() {
         @Override
         public void onComplete(Void aVoid) {
            if (deferredObject.isPending()) {
               deferredObject.reject(null);
            }
         }
      });

      eventWorker
              .connect(activity)
              .done(new DoneCallback<Void>() {
                 @Override
                 public void onDone(Void aVoid) {
                    eventWorker.registerEventSequenceListener(sequenceListener);
                    Log.d(TAG, "Listener registered");
                    sendStartRecordingRequest(instanceId, activity)
                            .done(new DoneCallback<JSONObject>() {
                               @Override
                               public void onDone(JSONObject jsonObject) {
                                  Log.d(TAG, "Start recording request done");
                               }
                            })
                            .fail(new FailCallback<ScheduleConflict>() {
                               @Override
                               public void onFail(ScheduleConflict scheduleConflict) {
                                  // The parsed conflict is handed to the caller so it can present
                                  // the clash instead of a bare failure.
                                  deferredObject.reject(scheduleConflict);
                               }
                            });
                 }
              })
              .fail(new FailCallback<Void>() {
                 @Override
                 public void onFail(Void aVoid) {
                    eventWorker.removeEventSequenceListener(sequenceListener);
                    if (deferredObject.isPending()) {
                       deferredObject.reject(null);
                    }
                 }
              });

      return deferredObject.promise();
   }

   /**
    * Sends without setVerb, so the ApiCall default verb applies, unlike the DELETE used by
    * sendStopRecordingRequest. The request's ApiCall.Error is also turned into a ScheduleConflict.
    */
   public Promise<JSONObject, ScheduleConflict, Void> sendStartRecordingRequest(String instanceId, final Base activity) {
      Log.d(TAG, "--- record ---");
      final DeferredObject<JSONObject, ScheduleConflict, Void> deferredObject = new DeferredObject<JSONObject, ScheduleConflict, Void>();

      final String body = String.format("{}", instanceId);
      List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
      headers.add(new Pair<String, String>("instanceid", instanceId));
      ApiCall call = new ApiCall(Request.Methods.SCHEDULE_RECORD_INSTANCE, headers, activity);
      call
              .turnOffSpinner()
              .setBody(body)
              .make()
              .done(new DoneCallback<JSONObject>() {
                 @Override
                 public void onDone(JSONObject jsonObject) {
                    deferredObject.resolve(jsonObject);
                 }
              })
              .fail(new FailCallback<ApiCall.Error>() {
                 @Override
                 public void onFail(ApiCall.Error error) {
                    // Every failure is parsed as a conflict from whatever error.getResponseJSON
                    // returns, whatever the cause of the failure.
                    ScheduleConflictAdapter adapter = new ScheduleConflictAdapter(error.getResponseJSON());
                    deferredObject.reject(adapter.fromJSON());
                 }
              });
      return deferredObject.promise();
   }

   /**
    * Connects once, then starts one deletion per id. The AfterDeferred is sized to the number of
    * ids, and the spinner shown here is hidden whenever that deferred settles.
    */
   public Promise<Void, Void, Void> deleteRecordedInstances(final List<String> selectedInstanceIds, final IGenericContextEventWorker eventWorker, final Base activity) {
      final AfterDeferred deferred = new AfterDeferred(selectedInstanceIds.size());

      final SimpleTvLoadingSpinner spinner = new SimpleTvLoadingSpinner(mBase);
      spinner.showSpinner(null, Helpers.getStringValue(R.string.deleting_recordings));

      eventWorker
              .connect(activity)
              .done(new DoneCallback<Void>() {
                 @Override
                 public void onDone(Void aVoid) {
                    for (String instanceId : selectedInstanceIds) {
                       // Each deletion gets its own listener and timers but reports to the same
                       // shared AfterDeferred.
                       deleteSingleRecordedInstance(instanceId, eventWorker, mBase, deferred);
                    }
                 }
              })
              .fail(new FailCallback<Void>() {
                 @Override
                 public void onFail(Void aVoid) {
                    // A failed connection rejects the whole batch; the isPending check avoids
                    // settling it twice.
                    if (deferred.isPending()) {
                       deferred.reject(null);
                    }
                 }
              });

      deferred
              .always(new AlwaysCallback<Void, Void>() {
                 @Override
                 public void onAlways(Promise.State state, Void resolved, Void rejected) {
                    spinner.hideSpinner();
                 }
              });

      return deferred.promise();
   }

   /**
    * Sends a DELETE_INSTANCE request with filetype all for one id and reports the outcome to the
    * shared AfterDeferred. It resolves when the listener sees a DELETE with state NONE. It rejects
    * if the listener's 10-second step timeout runs out first, or if the 30-second Handler timer
    * fires while the batch is still pending.
    */
   protected void deleteSingleRecordedInstance(final String instanceId, final IGenericContextEventWorker eventWorker, Base activity, final AfterDeferred deferred) {
      final ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
      params.add(new Pair<String, String>("filetype", "all"));
      params.add(new Pair<String, String>("instanceid", instanceId));

      EventSequenceListener listener = new EventSequenceListener(null, new IListener<EventInstanceState>() {
         @Override
         public void onComplete(EventInstanceState instanceState) {
            deferred.resolve(null);
         }

      });
      listener.addNextEvent(EventInstanceState.ACTION.DELETE, EventInstanceState.STATE.NONE, null, 10000L, new IListener<Void>() {
         @Override
         public void onComplete(Void aVoid) {
            deferred.reject(null);
         }

      });

      final EventSequenceListener finalListener = listener;
      eventWorker
              .connect(activity)
              .done(new DoneCallback<Void>() {
                 @Override
                 public void onDone(Void aVoid) {
                    eventWorker.registerEventSequenceListener(finalListener);
                    // Fallback timer posted through a Handler on the calling thread's Looper. Once
                    // the batch has settled, the isPending check turns it into a no-op.
                    new Handler().postDelayed(new Runnable() {
                       @Override
                       public void run() {
                          if (deferred.isPending()) {
                             deferred.reject(null);
                          }
                       }
                    }, DELETE_RECORDING_TIMEOUT_MS);
                    // The request's own promise is ignored, so only events or timeouts settle this
                    // deletion.
                    new ApiCall(Request.Methods.DELETE_INSTANCE, params, mBase).make(false);
                 }
              })
              .fail(new FailCallback<Void>() {
                 @Override
                 public void onFail(Void aVoid) {
                    eventWorker.removeEventSequenceListener(finalListener);
                 }
              });
   }
}
