package com.wn.retail.jpos113.fiscal;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract queue to execute element processing asynchronously in background thread. Subclasses notify new elements by enqueueElement().
 *
 * @param <TYPE>
 *         type of queue element
 */
abstract class QueueBackgroundProcessor<TYPE> {
    private final List<TYPE> queue = new ArrayList<TYPE>();
    private final Thread workerThread;
    private final long sleepTime;

    /**
     * The worker thread is created but not started here; enqueueElement rejects elements until
     * startProcessor has run, because an unstarted thread is not alive.
     */
    QueueBackgroundProcessor(final String backgroundThreadName, final long sleepTime) {
        this.sleepTime = sleepTime;
        workerThread = new Thread(backgroundThreadName) {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    // Returns null when the queue is empty or dequeuing is paused, and the filter
                    // is still called with that null.
                    TYPE queueElement = dequeueNextElement();
                    queueElement = filterQueueElement(queueElement);
                    // Checked again so that an element dequeued just as stopProcessor was called
                    // is dropped instead of processed.
                    if (queueElement != null && !isInterrupted()) {
                        processQueueElement(queueElement);
                    }
                    // Sleeps only when nothing is left, so queued elements are processed back to
                    // back.
                    if (isEmpty()) {
                        try {
                            Thread.sleep(QueueBackgroundProcessor.this.sleepTime);
                        } catch (InterruptedException ie) {
                            // Thread.sleep clears the interrupt flag when it throws, so setting it
                            // again lets the loop condition end the thread.
                            interrupt();
                        }
                    }
                }
            }
        };
    }

    /**
     * Take element from queue. If queue is empty, null returned.
     *
     * @return element or null
     */
    private final TYPE dequeueNextElement() {
        if (pauseDequeing()) {
            return null;
        }
        TYPE resultElement = null;
        synchronized (queue) {
            if (!queue.isEmpty()) {
                // Removes from the front, so elements are processed in the order they were
                // enqueued.
                resultElement = queue.remove(0);
            }
        }
        return resultElement;
    }

    /**
     * @return {@code true} to pause dequeuing of queue elements to processor - currently still dequeued elements will be processed, but
     * no more elements
     */
    @SuppressWarnings("SameReturnValue")
    protected boolean pauseDequeing() {
        return false;
    }

    /**
     * Add element to end of queue. Worker thread must be started.
     *
     * @param queueElement
     *         element to add to queue
     *
     * @throws IllegalThreadStateException
     *         when trying to enqueue an element and worker thread is already stopped
     */
    protected final void enqueueElement(final TYPE queueElement) {
        if (workerThread.isInterrupted() || !workerThread.isAlive()) {
            throw new IllegalThreadStateException("enqueueing element not allowed; background thread already stopped");
        }
        synchronized (queue) {
            queue.add(queueElement);
        }
    }

    /**
     * Filters the dequeued element, notifying this {@link QueueBackgroundProcessor} how to deal with this {@code queueElement}. When
     * returning {@code null} the dequeued element is discarded, otherwise the result of this method is passed to {@link
     * QueueBackgroundProcessor#processQueueElement(Object)}. Default implementation of this method just returns {@code queueElement}.
     *
     * @param queueElement
     *         element to be filtered ({@code null} when no element was dequeued)
     *
     * @return new element to be used instead of queueElement
     */
    protected TYPE filterQueueElement(final TYPE queueElement) {
        return queueElement;
    }

    /**
     * Process queue element here. Will be executed in worker thread.
     *
     * @param queueElement
     *         element from queue
     */
    protected abstract void processQueueElement(TYPE queueElement); // called in the context of the background thread


    final boolean isEmpty() {
        synchronized (queue) {
            return queue.isEmpty();
        }
    }

    final void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Removes every element the selector picks and keeps the rest in their original order.
     */
    final void clearQueue(final Selector selector) {
        List<TYPE> newList = new ArrayList<TYPE>(queue.size());
        synchronized (queue) {
            for (final TYPE element : queue) {
                if (!selector.isSelected(element)) {
                    newList.add(element);
                }
            }
            queue.clear();
            queue.addAll(newList);
        }
    }

    final void startProcessor() {
        workerThread.start();
    }

    final void stopProcessor() {
        // Only sets the interrupt flag. An element already in processQueueElement runs to
        // completion, and elements still queued are never processed.
        workerThread.interrupt();
    }


    interface Selector {
        boolean isSelected(Object element);
    }
}
