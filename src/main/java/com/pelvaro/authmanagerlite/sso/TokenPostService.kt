/*
 * Abstract job service that sends token strings from the job's extras to every package returned by
 * the trusted-package checker, either inserting or updating them through the request client.
 * Subclasses supply the content values, authority, selection, mode and log tag. onStartJob reads
 * the extras and uses getMode to choose a Completable. That Completable runs on the injected
 * scheduler, and its observer calls jobFinished, asking for a reschedule only on error.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ContentValues
import app.security2.AppRequestClient
import app.security2.AppStateManager
import app.security2.TrustedPackageChecker
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.TokenPostException
import logging.Logger2
import org.koin.core.inject
import org.koin.core.qualifier.named
import io.reactivex.CompletableEmitter as Emitter
import io.reactivex.Completable as RxSingles
import io.reactivex.Scheduler
abstract class TokenPostService : JobService(), AMLKoinComponent {

    protected val logger: Logger2 by inject()
    protected val postUtils: AppRequestClient by inject()
    protected val appStore: TrustedPackageChecker by inject()
    /**
     * Qualified by the name schedulerIO; the insert and update Completables are subscribed on it,
     * so the posting loop runs off the thread that called onStartJob.
     */
    private val scheduler: Scheduler by inject(named("schedulerIO"))
    protected val tokenUtils: AppStateManager by inject()

    enum class PostMode {INSERT, UPDATE}

    /**
     * Returning null makes the prepared Completable fail with TokenPostException, so the job is
     * rescheduled instead of posting.
     */
    abstract fun buildContentValues(tokenArray: Array<String>): ContentValues?
    abstract fun getSelection(): String?
    abstract fun getAuthority(): String?
    abstract fun getMode(): PostMode
    abstract fun getTag(): String

    override fun onStartJob(params: JobParameters?): Boolean {
        // A null params or a missing key yields null here, and null tokens lead to the
        // TokenPostException error path; selArgs is only used in UPDATE mode.
        val tokens = params?.extras?.getStringArray("token_key")
        val selArgs = params?.extras?.getStringArray("selection_args_key")

        if (getMode() == PostMode.INSERT) {
            postInsert(
                params,
                tokens
            )
        } else if (getMode() == PostMode.UPDATE) {
            postUpdate(params, tokens, selArgs)
        }
        // True tells the system the work continues asynchronously; the job stays active until an
        // observer below calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // True asks the system to reschedule the job if it is stopped before jobFinished is
        // called.
        return true
    }

    private fun postInsert(
        params: JobParameters?,
        tokens: Array<String>?)
    {
        prepareInsert(tokens).subscribeOn(scheduler).subscribe(object: io.reactivex.observers.DisposableCompletableObserver() {
            override fun  onComplete() {
                logger.debug(getTag(), "!@ posting token complete")
                this@TokenPostService.jobFinished(params, false)
            }
            override fun onError(e: Throwable) {
                logger.error(getTag(), "!@ error posting token $e")
                // Passing true requests a retry under the job's backoff policy, while success
                // passes false.
                this@TokenPostService.jobFinished(params, true)
            }
        })
    }

    fun postUpdate(
        params: JobParameters?,
        tokens: Array<String>?,
        selArgs: Array<String>?
    ) {
        prepareUpdate(tokens, selArgs).subscribeOn(scheduler).subscribe(object: io.reactivex.observers.DisposableCompletableObserver() {
            override fun  onComplete() {
                logger.debug(getTag(), "!@ posting update complete")
                this@TokenPostService.jobFinished(params, false)
            }
            override fun onError(e: Throwable) {
                logger.error(getTag(), "!@ error posting update $e")
                this@TokenPostService.jobFinished(params, true)
            }
        })
    }

    fun prepareInsert(tokens: Array<String>?) : RxSingles {
        return RxSingles.create { e ->
            val contentVals: ContentValues? = tokens?.let { buildContentValues(it) }
            // If buildContentValues returns null, run yields null and the elvis branch emits the
            // error; otherwise postInsertToApps completes the emitter itself.
            contentVals?.run { postInsertToApps(this, e) }
                ?: run {
                    logger.debug(getTag(), "!@ fetched null content value from postutils ")
                    e.onError(TokenPostException("Fetched null content value from posttokenutils", null))
                }
        }
    }

    fun prepareUpdate(tokens: Array<String>?, selArgs: Array<String>?) : RxSingles {
        return RxSingles.create { e ->
            val contentVals: ContentValues? = tokens?.let { buildContentValues(it) }
            contentVals?.run { postUpdateToApps(this, selArgs, e) }
                ?: run {
                    logger.debug(getTag(), "!@ fetched null content value from postutils ")
                    e.onError(TokenPostException("Fetched null content value from posttokenutils", null))
                }
        }
    }

    /**
     * Posts the same values to each trusted package in turn and completes only after the loop. An
     * exception from insert inside Completable.create goes to onError, so later packages are
     * skipped and the job retries.
     */
    private fun postInsertToApps(contentVals: ContentValues, e: Emitter) {
        val trustedApps = appStore.getTrustedPackages(this)
        trustedApps.forEach {
            logger.debug(getTag(), "!@ posting to app $it")
            postUtils.insert(it, getAuthority(), contentVals)
        }
        e.onComplete()
    }

    private fun postUpdateToApps(contentVals: ContentValues, selArgs: Array<String>?, e: Emitter) {
        val trustedApps = appStore.getTrustedPackages(this)
        trustedApps.forEach {
            logger.debug(getTag(), "!@ posting to app $it")
            // The same selection and selArgs are applied for every package.
            postUtils.update(it, getAuthority(), contentVals, getSelection(), selArgs)
        }
        e.onComplete()
    }

    companion object
}
