/*
 * Native code calls these static entry points with a request number plus small int and array
 * arguments, and each method routes the request to an Android-side singleton (AdManager, GameLet,
 * DeviceSound, IapManager.store, GnsStore, PushManager, TapjoyManager, GluVideoView). Results go
 * back as int, byte[] or char[]. Booleans become 1 or 0, and an int request number that no branch
 * handles returns 0. Some requests act at once. Others only post work through GameLet, so the
 * effect happens later, when that work runs, and any shared field it reads, such as
 * pendingFacebookText, must be written before the post. Some methods check for a missing singleton
 * and return 0 or null, while others dereference it directly.
 */
package com.nordanix.android;

import android.content.Intent;

import com.nordanix.android.lotr.R;

public class GluJNICallback
{
    /*** Ad Native Code Callbacks ***/

    public static int adEvent(int request, int arg1, byte[] arg2)
    {
        // With ads disabled, AdManager.instance is never touched: request 15 (the support query)
        // answers 1 and every other request answers 0, so native code is told ads are supported
        // even while they are off.
        if (!AdManager.enabled)
        {
            if (request == 15)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }

        // Request 1 returns 0 explicitly. The action-only branches (2, 4, 5, 7, 12, 14, 17, 18,
        // 19) reach the shared return 0 at the end instead.
        if (request == 1)
        {
            AdManager.instance.setGamePosition(arg1);
            return 0;
        }
        else if (request == 2)
        {
            AdManager.instance.setStateLockTimer(arg1);
        }
        else if (request == 3)
        {
            return AdManager.instance.getBannerHeight();
        }
        else if (request == 4)
        {
            // Requests 4 and 5 send fixed state values 7 and 1, while request 18 forwards whatever
            // value native code passes in arg1.
            AdManager.instance.sendStateMessage(7);
        }
        else if (request == 5)
        {
            AdManager.instance.sendStateMessage(1);
        }
        else if (request == 6)
        {
            return AdManager.instance.getAdState(arg1);
        }
        else if (request == 7)
        {
            AdManager.instance.setPendingState(arg1);
        }
        else if (request == 8)
        {
            return AdManager.instance.update(arg1);
        }
        else if (request == 9)
        {
            return AdManager.instance.isCooldownOver() ? 1 : 0;
        }
        else if (request == 10)
        {
            return AdManager.instance.isExpandableSupported() ? 1 : 0;
        }
        else if (request == 11)
        {
            return AdManager.instance.isNotFullscreen() ? 1 : 0;
        }
        else if (request == 12)
        {
            AdManager.instance.setBannerPosition(arg1);
        }
        else if (request == 13)
        {
            // Request 13 uses the same query as request 11 with the answer inverted: 11 yields 1
            // when not fullscreen, 13 yields 1 when fullscreen.
            return AdManager.instance.isNotFullscreen() ? 0 : 1;
        }
        else if (request == 14)
        {
            AdManager.instance.setAdScale(arg1);
        }
        else if (request == 15)
        {
            return AdManager.instance.isSupported() ? 1 : 0;
        }
        else if (request == 16)
        {
            return AdManager.instance.getAdWidth();
        }
        else if (request == 17)
        {
            AdManager.instance.setCooldown(arg1);
        }
        else if (request == 18)
        {
            AdManager.instance.sendStateMessage(arg1);
        }
        else if (request == 19)
        {
            AdManager.instance.setEnabled(arg1);
        }

        return 0;
    }

    /*** Glu Native Code Callbacks ***/

    public static void facebookEvent(int request, int arg1, byte[] arg2, char[] arg3)
    {
        // Requests 1 and 2 carry no data and only post empty messages 4 and 5, so their effect
        // happens when the handler processes them, not during this call.
        if (request == 1)
        {
            GameLet.instance.messageHandler
                .sendEmptyMessage(4);
        }
        else if (request == 2)
        {
            GameLet.instance.messageHandler
                .sendEmptyMessage(5);
        }
        else if (request == 3)
        {
            // pendingFacebookText is written before the message is sent so the handler can read it.
            // A later request 3, 4 or 5 overwrites it. arg3 must be non-null.
            GameLet.instance.pendingFacebookText = new String(arg3);
            GameLet.instance.messageHandler
                .sendEmptyMessage(6);
        }
        else if (request == 6)
        {
            // Request 6 calls the helper directly, so it runs inside this native call rather than
            // through the message handler.
            FacebookHelper.instance.onRequest();
        }
        else if (request == 4)
        {
            GameLet.instance.pendingFacebookText = new String(arg3);
            GameLet.instance.messageHandler
                .sendEmptyMessage(7);
        }
        else if (request == 5)
        {
            GameLet.instance.pendingFacebookText = new String(arg3);
            GameLet.instance.messageHandler
                .sendEmptyMessage(8);
        }
        else if (request == 7)
        {
            // Request 7 hands the text straight to the helper and leaves pendingFacebookText
            // untouched, so it cannot clobber text that requests 3 to 5 have queued.
            FacebookHelper.instance.onMessage(new String(arg3));
        }
    }

    public static int gameCenterEvent(int request, int arg1, int arg2)
    {
        // The whole request is forwarded unchanged, and its int result goes straight back to
        // native code.
        return GameCenter.handleEvent(request, arg1, arg2);
    }

    public static int gameSpecificEvent(int request, int arg1, byte[] arg2)
    {
        // Every request is accepted and ignored, and all arguments are unused.
        return 0;
    }

    public static byte[] getAudioDataArray(int length)
    {
        // Without a DeviceSound the call is logged and null is returned, so native code must
        // handle a null buffer.
        if (DeviceSound.instance == null)
        {
            GameLog.log("getAudioDataArray(" + length + ") called with DeviceSound instance null.");
            return null;
        }
        else
        {
            return DeviceSound.instance.getAudioData(length);
        }
    }

    public static int gnsEvent(int request, int arg1, byte[] arg2, char[] arg3)
    {
        // Before GlobalNavActivity exists, every request is queued with queueCall. Request 1 also
        // launches the activity and returns 0. Any other request returns pendingCallCount minus
        // one as read after queueing, so a count of 3 gives 2.
        if (GlobalNavActivity.instance == null)
        {
            GlobalNavActivity.queueCall(request, arg1, arg2, arg3);

            if (request == 1)
            {
                Intent intent = new Intent(GameLet.instance, GlobalNavActivity.class);
                // Request code 103 is the value the activity-result callback receives when this
                // launch finishes.
                GameLet.instance.startActivityForResult(intent, 103);
            }
            else
            {
                return GlobalNavActivity.pendingCallCount - 1;
            }
        }
        else
        {
            if (request == 1)
            {
                GlobalNavActivity.instance.postShowDialog();
            }
            else if (request == 2)
            {
                GlobalNavActivity.instance.postDismissDialog();
            }
            else if (request == 3)
            {
                // This zeroes the fourth byte of the caller's array before conversion, so arg2
                // must hold at least four bytes or an ArrayIndexOutOfBoundsException is thrown,
                // and native code sees the changed byte afterwards.
                arg2[3] = 0;
                GluDialog.gameUtilDialog.setContent(GameUtil.fromBytes(arg2));
            }
            else if (request == 4)
            {
                // Only the value 3 is remapped, to 0. Any other value, such as 2, passes through
                // unchanged.
                if (arg1 == 3)
                {
                    arg1 = 0;
                }
                GluDialog.gameUtilDialog.setContent(arg1);
            }
            else if (request == 5)
            {
                GluDialog.gameUtilDialog.setContent(new String(arg3));
            }
            else if (request == 6)
            {
                // The title is decoded from bytes with the platform default charset, whereas
                // request 5 builds its content from a char array.
                GluDialog.gameUtilDialog.setTitle(new String(arg2));
            }
            else if (request == 7)
            {
                /* Do nothing */
            }
            else if (request == 8)
            {
                return GluDialog.gameUtilDialog.isShowing() ? 1 : 0;
            }
            else if (request == 9)
            {
                return GnsStore.instance.getValue(new String(arg3));
            }
            else if (request == 10)
            {
                return GnsStore.instance.getInt(new String(arg3), arg1);
            }
            else if (request == 11)
            {
                return GnsStore.instance.lookup(new String(arg3));
            }
            else if (request == 12)
            {
                // Only arg1 equal to 1 becomes true. Zero, negative and any other value give false
                // as the default.
                return GnsStore.instance.getBoolean(new String(arg3), (arg1 == 1) ? true : false);
            }
            else if (request == 13)
            {
                // Requests 13 to 15 only write to the store and return 0. Requests 9 to 12 return
                // the store's int answer.
                GnsStore.instance.setValue(arg1, new String(arg3));
            }
            else if (request == 14)
            {
                GnsStore.instance.clear(arg1);
            }
            else if (request == 15)
            {
                GnsStore.instance.setString(arg1, new String(arg3));
            }
        }

        return 0;
    }

    public static int iapEvent(int request, int arg1, byte[] arg2)
    {
        // Request 6 is left out of the log, while every other request logs its name, arg1 and
        // whether arg2 is null.
        if (request != 6)
        {
            GameLog.log("Entering callback GluJNI.iapEvent(" + IapManager.describe(request) + ", " + arg1
                + ", " + ((arg2 == null) ? "null" : "not null") + ")");
        }

        // result is the return value for every request. Requests that only perform an action
        // return 0.
        int result = 0;

        String data = null;

        // trim() strips leading and trailing characters up to U+0020, which includes NUL, so bytes
        // "abc" followed by two zero bytes give "abc". Without arg2, data stays null and is passed
        // on as null.
        if (arg2 != null)
        {
            data = (new String(arg2)).trim();
        }

        // Always handle isSupported first, before checking the store
        if (request == 1)
        {
            result = (IapManager.isSupported() ? 1 : 0);
        }
        else if (IapManager.store == null)
        {
            // Every request except 1 depends on this check, so even requests 5, 9 and 14, which
            // call only static IapManager methods, return 0 with no action while the store is
            // null.
            result = 0;
        }
        else if (request == 2)
        {
            IapManager.store.requestPurchase(data);
        }
        else if (request == 3)
        {
            IapManager.store.restoreTransactions();
        }
        else if (request == 4)
        {
            IapManager.store.refreshItems();
        }
        else if (request == 5)
        {
            result = IapManager.getItemCount();
        }
        else if (request == 6)
        {
            // Request 6 passes arg1 to the store's update, and it is the only request not logged
            // on entry.
            IapManager.store.update(arg1);
        }
        else if (request == 7)
        {
            result = IapManager.store.getItemStatus(data);
        }
        else if (request == 8)
        {
            result = (IapManager.store.isItemOwned(data) ? 1 : 0);
        }
        else if (request == 9)
        {
            result = (IapManager.isReady() ? 1 : 0);
        }
        else if (request == 10)
        {
            IapManager.store.selectItem(arg1);
        }
        else if (request == 11)
        {
            IapManager.store.cancelPurchase(arg1);
        }
        else if (request == 12)
        {
            result = (IapManager.store.isBusy() ? 1 : 0);
        }
        else if (request == 13)
        {
            IapManager.store.consumeItem(data);
        }
        else if (request == 14)
        {
            IapManager.setProduct(data);
        }

        return result;
    }

    public static char[] iapGetter(int request, byte[] arg)
    {
        String str;
        // With no store, the single character "@" is returned whatever the request is, so native
        // code must treat it as a "no data" marker.
        if (IapManager.store == null)
        {
            GameLog.log("Warning: Called iapGetter() when IAP null");
            str = "@";
        }
        else
        {
            if (request == 105)
            {
                str = IapManager.store.getDefaultValue();
            }
            else
            {
                // For every request except 105, arg must be non-null: it is decoded to an item
                // key, and the request number itself selects which field of that item is returned.
                str = IapManager.store.getItemField(request, IapManager.store.findItem(new String(arg)));
            }
        }

        return str.toCharArray();
    }

    public static void iapRequest(byte[] arg0, byte[] arg1, byte[] arg2, byte[] base64Signature)
    {
        // All four fields of the shared PurchaseInfo.current are set before the post, so they are
        // in place when postProcessPurchase runs. A second call before then replaces all four.
        PurchaseInfo.current.productId = new String(arg0);
        PurchaseInfo.current.orderId = new String(arg1);
        PurchaseInfo.current.purchaseData = new String(arg2);
        // The signature text is passed through GameUtil.decode before it is stored, while the
        // other three fields are stored as decoded strings.
        PurchaseInfo.current.signature = GameUtil.decode(new String(base64Signature));

        GameLet.instance.postProcessPurchase();
    }

    public static void initAudioPlayback(int sampleRate, int bitsPerSample, int channels)
    {
        GameLog.log("java initAudioPlayback()");
        if (DeviceSound.instance == null)
        {
            GameLog.log("initAudioPlayback() called with DeviceSound instance null.");
        }
        else
        {
            // Playback setup is forwarded only when a DeviceSound exists. Otherwise the call is
            // logged and silently dropped, with nothing reported to the caller.
            DeviceSound.instance.initPlayback(sampleRate, bitsPerSample, channels);
        }
    }

    public static int movieEvent(int request, int arg1, byte[] arg2)
    {
        // When movies are unsupported, every request, including the readiness query, returns 0.
        if (!GameUtil.isMovieSupported())
        {
            return 0;
        }

        String filename = null;

        if (arg2 != null)
        {
            // filename stays null without arg2, and that null is passed to prepareVideoFile or
            // loadMovie unchanged.
            filename = GameUtil.toMoviePath(new String(arg2));
        }

        // Two playback paths exist. On the activity path, requests 2 and 3 do nothing, request 6
        // is ignored, and request 5 reports GameLet's deviceMovieActive flag instead of asking a
        // view.
        if (GameUtil.useMovieActivity())
        {
            if (request == 1)
            {
                // On success, deviceMovieActive is set before the message is posted; request 5 on
                // this path reports that flag.
                boolean result = DeviceMovieActivity.prepareVideoFile(filename);
                if (result)
                {
                    GameLet.instance.deviceMovieActive = true;
                    GameLet.instance.postStartMovie();
                }

                return result ? 1 : 0;
            }
            else if (request == 5)
            {
                return (GameLet.instance.deviceMovieActive) ? 1 : 0;
            }
            else if (request == 2)
            {
                /* Do nothing */
            }
            else if (request == 3)
            {
                /* Do nothing */
            }
            else if (request == 4)
            {
                // Stopping only posts the request. The deviceMovieActive flag is not cleared here,
                // so request 5 can still report 1 until that flag is reset.
                GameLet.instance.postStopMovie();
            }
            return 0;
        }

        if (request == 1)
        {
            // Before the video view exists, request 1 answers 0 like requests 2 to 6 below.
            boolean result = GluVideoView.instance != null && GluVideoView.instance.loadMovie(filename);

            // loadMovie returns true whenever a file was resolved, even one that does not exist.
            // In that case movieReady stays false, playMovie refuses to play, and request 5
            // reports 0.
            if (result)
            {
                GameLet.instance.postStartMovie();
            }

            return result ? 1 : 0;
        }

        // From here on, requests 2 to 6 need the view. Without it they all return 0.
        if (GluVideoView.instance == null)
        {
            return 0;
        }

        if (request == 2)
        {
            GluVideoView.instance.pauseMovie();
        }
        else if (request == 3)
        {
            GluVideoView.instance.resumeMovie();
        }
        else if (request == 4)
        {
            GameLet.instance.postStopMovie();
        }
        else if (request == 5)
        {
            // movieReady is cleared by stopMovie, which runs on completion, on error, on stopping
            // input and when the window is hidden, so 0 here also means playback has ended.
            return GluVideoView.instance.isMovieReady() ? 1 : 0;
        }
        else if (request == 6)
        {
            // Only 1 enables stopping on input. The view then stops the movie on a touch release
            // or on BACK, MENU, HOME or SEARCH, and it consumes those keys either way.
            GluVideoView.instance.stopOnInput = (arg1 == 1) ? true : false;
        }

        return 0;
    }

    /**
     * Requires DeviceSound.instance to exist for every DeviceSound request. Requests 12 to 14 start,
     * stop and query the movie as movieEvent does.
     */
    public static int mp3Event(int request, int arg1, byte[] arg2)
    {
        if (request == 1)
        {
            // Any nonzero arg1 sets the second playMp3 flag. The path is built from the raw bytes
            // of arg2.
            DeviceSound.instance.playMp3(GameUtil.toPath(arg2), (arg1 == 0) ? false : true);
        }
        else if (request == 2)
        {
            DeviceSound.instance.resume();
        }
        else if (request == 3)
        {
            DeviceSound.instance.rewind();
        }
        else if (request == 4)
        {
            DeviceSound.instance.seek(arg1);
        }
        else if (request == 5)
        {
            DeviceSound.instance.fadeIn();
        }
        else if (request == 6)
        {
            DeviceSound.instance.fadeOut();
        }
        else if (request == 7)
        {
            DeviceSound.instance.reset();
        }
        else if (request == 8)
        {
            DeviceSound.instance.setPan(arg1);
        }
        else if (request == 9)
        {
            DeviceSound.instance.setLoop(arg1);
        }
        else if (request == 10)
        {
            DeviceSound.instance.setPitch(arg1);
        }
        else if (request == 11)
        {
            DeviceSound.instance.setRate(arg1);
        }
        else if (request == 12)
        {
            GameLet.instance.postStartMovie();
        }
        else if (request == 13)
        {
            GameLet.instance.postStopMovie();
        }
        else if (request == 14)
        {
            // Request 14 reuses movieEvent's readiness query, so its answer follows whichever
            // movie path is active and is 0 when movies are unsupported.
            return movieEvent(5, 0, null);
        }
        else if (request == 15)
        {
            // A fixed priority of 99 is applied. arg1 is ignored.
            DeviceSound.instance.setPriority(99);
        }
        else if (request == 16)
        {
            return DeviceSound.instance.isPlaying() ? 1 : 0;
        }

        return 0;
    }

    public static byte[] pushEvent(int request, int arg1, byte[] arg2)
    {
        if (request == 1)
        {
            // Request 1 returns the localized push-menu title, converted to bytes by
            // GameUtil.toBytes.
            char[] title = GameUtil.getString(R.string.IDS_PUSH_MENU_OPTION).toCharArray();
            return GameUtil.toBytes(title, true);
        }
        else if (request == 3)
        {
            GameLet.instance.postInitPush();
            return null;
        }

        byte[] b = null;

        if (request == 2)
        {
            int scheduleCount = PushManager.instance.scheduleCount();
            // Counts go back as a single signed byte, and zero becomes null rather than a one-byte
            // array. A count of 200 wraps to -56, and 256 wraps to a byte of 0 inside a non-null
            // array.
            b = scheduleCount == 0 ? null : new byte[] { (byte) scheduleCount };
        }
        else if (request == 4)
        {
            int pendingCount = PushManager.instance.pendingCount();
            b = pendingCount == 0 ? null : new byte[] { (byte) pendingCount };
        }
        else if (request == 5)
        {
            b = PushManager.instance.getToken();
        }
        else if (request == 6)
        {
            b = PushManager.instance.getPayload();
        }
        else if (request == 7)
        {
            // Request 7 clears the push state and returns null, because b is never assigned.
            PushManager.instance.clear();
        }

        return b;
    }

    public static int soundEvent(int request, int arg1, byte[] arg2)
    {
        // Every request here, even the static availability query 7, needs an existing DeviceSound.
        // Without one, the call is logged and returns 0.
        if (DeviceSound.instance == null)
        {
            GameLog.log("javaSoundEvent() called with DeviceSound instance null.");
        }
        else
        {
            if (request == 6)
            {
                if (DeviceSound.instance == null)
                {
                    GameLog.log("writeAudioData() called with DeviceSound instance null.");
                }
                else
                {
                    // The bytes in arg2 are written together with arg1, which native code supplies
                    // with the buffer.
                    DeviceSound.instance.writeAudioData(arg2, arg1);
                }
            }
            else if (request == 1)
            {
                DeviceSound.instance.play();
            }
            else if (request == 2)
            {
                DeviceSound.instance.pause();
            }
            else if (request == 3)
            {
                DeviceSound.instance.stop();
            }
            else if (request == 4)
            {
                // Muting happens only when the device reports sound as available, and no request
                // here clears muted again.
                if (DeviceSound.isAvailable())
                {
                    DeviceSound.instance.muted = true;
                }
            }
            else if (request == 5)
            {
                DeviceSound.instance.setVolume(arg1);
            }
            else if (request == 7)
            {
                return (DeviceSound.isAvailable()) ? 1 : 0;
            }
        }

        return 0;
    }

    public static int systemEvent(int request, int arg1, byte[] arg2)
    {
        if (request == 1)
        {
            GameLet.instance.onNativeDestroyed();
        }
        else if (request == 2)
        {
            GameLet.instance.queueDestroy();
        }
        else if (request == 3)
        {
            GameLet.instance.suspendWakeLock();
        }
        else if (request == 4)
        {
            GameLet.instance.resumeWakeLock();
        }
        else if (request == 5)
        {
            InputController.handler.setInputMode(arg1);
        }
        else if (request == 6)
        {
            GameUtil.setFlag((arg1 == 1) ? true : false);
        }
        else if (request == 7)
        {
            GameUtil.clearState();
        }
        else if (request == 8)
        {
            // arg2 must be non-null, and it is decoded with the default charset before the lookup.
            return GameUtil.isKnown(new String(arg2)) ? 1 : 0;
        }
        else if (request == 9)
        {
            GameUtil.reset();
        }
        else if (request == 10)
        {
            GameLet.instance.showDemoUrl();
        }
        else if (request == 15)
        {
            // Request 15 is checked between 10 and 11. Because the branches are exclusive, this
            // order has no effect on the result.
            GameLet.instance.showForcedUpgradeUrl();
        }
        else if (request == 11)
        {
            GameLet.instance.showUpsellUrl();
        }
        else if (request == 12)
        {
            GameLet.instance.openUrl(new String(arg2), false);
        }
        else if (request == 13)
        {
            // Milliseconds are divided down to whole seconds and then cast to int, so
            // 1,700,000,000,123 ms becomes 1,700,000,000.
            return (int) (System.currentTimeMillis() / 1000);
        }
        else if (request == 14)
        {
            GameLet.instance.resumeNeeded = (arg1 == 1) ? true : false;
        }

        return 0;
    }

    public static int tapjoyEvent(int request, int arg1, byte[] arg2, char[] arg3)
    {
        // Before initialization, only request 5 passes, so request 14 can only ever answer 1, and
        // every other query answers 0 until update has run.
        if (!TapjoyManager.instance.isInitialized() && request != 5)
        {
            return 0;
        }

        if (request == -1)
        {
            TapjoyManager.instance.setRank(arg1);
        }
        else if (request == 1)
        {
            // Request 1 posts the offer display through GameLet, while request 2 calls showOffers
            // directly within this call.
            GameLet.instance.postShowOffers();
        }
        else if (request == 2)
        {
            TapjoyManager.instance.showOffers();
        }
        else if (request == 3)
        {
            return TapjoyManager.instance.getPointBalance();
        }
        else if (request == 4)
        {
            return TapjoyManager.instance.spendPoints(arg1) ? 1 : 0;
        }
        else if (request == 5)
        {
            TapjoyManager.instance.update(arg1);
        }
        else if (request == 6)
        {
            return TapjoyManager.instance.canShowOffers() ? 1 : 0;
        }
        else if (request == 7)
        {
            return TapjoyManager.instance.isOfferAvailable() ? 1 : 0;
        }
        else if (request == 8)
        {
            return TapjoyManager.instance.getPointsSpent();
        }
        else if (request == 9)
        {
            // Any nonzero arg1 refreshes with true, and only 0 passes false.
            TapjoyManager.instance.refreshPoints(arg1 == 0 ? false : true);
        }
        else if (request == 14)
        {
            return TapjoyManager.instance.isInitialized() ? 1 : 0;
        }
        else if (request == 15)
        {
            return TapjoyManager.instance.getPointTotal();
        }

        return 0;
    }

    public static void vibrationEvent(int on, int duration)
    {
        if (DeviceSound.instance == null)
        {
            GameLog.log("vibrationEvent() called with DeviceSound instance null.");
        }
        else
        {
            // Any nonzero value of on turns vibration on. duration is passed through unchanged.
            DeviceSound.instance.vibrate(on != 0, duration);
        }
    }

}
