/*
 * Schedules one-off background jobs that pass token data to three services, which copy it or
 * update it in trusted apps. Each public method asks the injected AppStateManager to turn its
 * inputs into string arrays and stores them in a PersistableBundle under "token_key". Store
 * updates also add "selection_args_key". It then submits a JobInfo with a fixed job ID, a
 * 30-second linear backoff and the shared jobDeadline. Each service has its own constant ID, so
 * scheduling the same kind again before the job runs replaces the pending job.
 */
package app.security2

import android.app.job.JobInfo
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.sso.CopyDSAuthToTrustedAppsService
import com.pelvaro.authmanagerlite.sso.CopyOAuthToTrustedAppsService
import com.pelvaro.authmanagerlite.sso.UpdateActiveStoreToTrustedAppsService
import org.koin.core.inject
import android.app.job.JobScheduler
import logging.Logger2
import sessiontype.SlotType

class TokenJobScheduler: AMLKoinComponent {
    private val context: Context by inject()
    private val jobScheduler: JobScheduler by inject()
    private val tokenHelper: AppStateManager by inject()

    private val logTag = "SaveTokenToTrustedAppsHelper"
    /**
     * Every job uses this as its override deadline. It starts at 0 and is never reassigned here,
     * so jobs are due to run as soon as the scheduler can start them.
     */
    private var jobDeadline : Long = 0
    private val logger : Logger2 by inject()

    fun scheduleOAuthCopy(oidcDbParam: OIDCDbDataParams) {
        val bundle = PersistableBundle()
        bundle.putStringArray("token_key", tokenHelper.buildOAuthTokens(oidcDbParam))

        val componentName = ComponentName(context, CopyOAuthToTrustedAppsService::class.java)
        // Job IDs 2, 4 and 1 are kept distinct so the three job kinds never replace one another.
        val jobInfo = JobInfo.Builder(2, componentName)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_LINEAR)
            .setExtras(bundle)
            .setOverrideDeadline(jobDeadline)
            .build()
        // schedule returns JobScheduler.RESULT_SUCCESS or RESULT_FAILURE. The value is only
        // logged, and a failure is not retried here.
        val schedule: Int = jobScheduler.schedule(jobInfo)
        logger.info(logTag, "!@ scheduled token service ? $schedule")
    }

    fun scheduleActiveStoreUpdate(url: String){

        val bundle = PersistableBundle()
        bundle.putStringArray("token_key", tokenHelper.buildActiveStoreTokens())
        // Selection arguments built from the store URL go in their own array, separate from the
        // tokens.
        bundle.putStringArray("selection_args_key", tokenHelper.buildSelectionArgs(url))

        val componentName = ComponentName(context, UpdateActiveStoreToTrustedAppsService::class.java)
        val jobInfo = JobInfo.Builder(4, componentName)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_LINEAR)
            .setExtras(bundle)
            .setOverrideDeadline(jobDeadline)
            .build()
        val schedule: Int = jobScheduler.schedule(jobInfo)
        logger.info(logTag, "!@ scheduled token service ? $schedule")
    }

    fun scheduleDsAuthCopy(
        userId: String,
        authChallenge: AuthChallenge,
        storeUrl: String,
        challenge: AuthChallenge?,
        requestTokenResponse: RequestTokenResponse
    ){
        val bundle = PersistableBundle()
        bundle.putStringArray(
            "token_key",
            tokenHelper.buildDsAuthTokens(
                userId, authChallenge, challenge, requestTokenResponse, SlotType.PRIMARY, storeUrl
            )
        )

        val componentName = ComponentName(context, CopyDSAuthToTrustedAppsService::class.java)
        val jobInfo = JobInfo.Builder(1, componentName)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_LINEAR)
            .setExtras(bundle)
            .setOverrideDeadline(jobDeadline)
            .build()
        val schedule: Int = jobScheduler.schedule(jobInfo)
        logger.info(logTag, "!@ scheduled dsauth service ? $schedule")
    }
}
