package com.pelviza.dimensions.enterprise.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelviza.dimensions.enterprise.auth.services.LogoutProcessorService
import com.pelviza.dimensions.enterprise.logging.Logs

/**
 * LogoutReceiver for App
 * Used for initiating the logout process
 */
open class LogoutReceiver(broadcastAction: String = "") : BroadcastReceiver() {
	/**
	 * With the default empty action, onReceive never enqueues work.
	 */
	private var action: String

	/**
	 * Constructor for receiver
	 * @param broadcastAction String
	 */
	init {
		this.action = broadcastAction
	}

	/**
	 * Enqueue the logout work when the intent carries the expected action
	 * @param context Context
	 * @param intent Intent
	 */
	override fun onReceive(context: Context, intent: Intent) {
		// Intent has a valid action
		if (action.length > 0 && action == intent.getAction()) {
			Logs.info("${TAG}Intent action valid, enqueueing logout work")
			enqueueLogoutWork(context, intent)
		}
	}

	/**
	 * Enqueue logout work to be performed
	 * @param context Context
	 * @param intent Intent
	 */
	open fun enqueueLogoutWork(context: Context, intent: Intent) {
		// Reuses the received intent, extras included, retargeted at the service; the caller's
		// intent is modified.
		intent.setClass(context, LogoutProcessorService::class.java)
		LogoutProcessorService.enqueue(context, intent)
	}

	/**
	 * Check if the given action differs from the action of this receiver
	 * @param newIntentAction String
	 * @return boolean
	 */
	fun isOtherAction(newIntentAction: String): Boolean {
		// Also true when this receiver's action is empty and newIntentAction is not.
		return action != newIntentAction
	}

	companion object {
		private const val TAG = "LogoutReceiver::"
	}
}
