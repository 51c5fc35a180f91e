/*
 * Callback that receives each loader's TrackResult from onPostExecute on the main thread.
 */
package com.mivorio.chikhchoadev786971.app893464;

interface ResponseDispatcher {
    void onResult(TrackResult result);
}
