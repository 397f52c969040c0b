package com.alnedor.cebelcamobi.activities;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.alnedor.cebelcamobi.utils.Command;

import java.util.HashMap;
import java.util.Map;

/**
 * Serializes bill operations initiated from POS2.
 *
 * <p>The same bill cannot have two concurrent requests. Requests for different bills may run
 * independently. The lock owned by {@link Pending} is released only after the task callback and
 * its release callback have both finished.
 */
public final class Pos2BillRequestViewModel extends ViewModel {
    public interface Completion {
        void finish(Command command, boolean success);
    }

    /** A token for one accepted bill operation; it completes at most once. */
    public final class Pending implements ActivityWithAsyncTask {
        private final long billId;
        private final Completion completion;
        private final Runnable release;
        private boolean completed;

        private Pending(long billId, Completion completion, Runnable release) {
            this.billId = billId;
            this.completion = completion;
            this.release = release;
        }

        @Override
        public void afterTaskFinished(Command command, boolean success) {
            // Only the flag is checked under the lock. The callbacks run outside it so they cannot
            // block begin or isPending.
            synchronized (Pos2BillRequestViewModel.this) {
                if (completed) {
                    return;
                }
                completed = true;
            }
            try {
                completion.finish(command, success);
            } finally {
                try {
                    release.run();
                } finally {
                    synchronized (Pos2BillRequestViewModel.this) {
                        // Removal happens only after both callbacks, so isPending stays true and
                        // begin rejects the same bill until cleanup is done.
                        pending.remove(billId);
                    }
                    // postValue is used so this may run off the main thread. Observers see the
                    // bill only after it has been unlocked.
                    changedBill.postValue(billId);
                }
            }
        }

        /** Releases the lock without running the completion callback. */
        public void abandonBeforeDispatch() {
            // Shares the completed flag with afterTaskFinished, so whichever runs first wins and
            // the other does nothing.
            synchronized (Pos2BillRequestViewModel.this) {
                if (completed) {
                    return;
                }
                completed = true;
                pending.remove(billId);
            }
            // Runs outside the lock. No changedBill value is posted on this path.
            release.run();
        }
    }

    private final Map<Long, Pending> pending = new HashMap<>();
    private final MutableLiveData<Long> changedBill = new MutableLiveData<>();

    /** Emits only after a request-owned task completion and resource cleanup have finished. */
    public LiveData<Long> changedBills() {
        return changedBill;
    }

    /** Atomically registers a bill operation, or returns {@code null} if it is already pending. */
    public synchronized Pending begin(long billId, Completion completion, Runnable release) {
        // Ids of zero or below and missing callbacks are refused the same way as a bill that is
        // already pending.
        if (billId <= 0 || completion == null || release == null || pending.containsKey(billId)) {
            return null;
        }
        Pending request = new Pending(billId, completion, release);
        pending.put(billId, request);
        return request;
    }

    public synchronized boolean isPending(long billId) {
        return pending.containsKey(billId);
    }
}
