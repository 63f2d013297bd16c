/*
 * Keeps process-wide Oblatix state: init data per device, weakly held players and intercom sessions,
 * and a list of watched resources. fetchDeviceInfo takes init data from the cache or fetches it
 * synchronously from the platform API, caches it and passes it to applyInitData. applyInitData
 * reconfigures the Oblatix SDK and, when the configuration changes under an existing token, tells
 * live players and sessions. Players register under a devSerial___channel key, and
 * registerLatestPlayer also notifies the player it replaces. Watching a resource starts a
 * 30-second poll whose ability results schedule stops and timeouts on matching players and
 * sessions, while releaseResource tells the server asynchronously.
 */
package app.oblatix.manager

import app.oblatix.entity.OblatixInitEntity
import app.oblatix.log.Logger
import app.intercom.EzIntercom
import app.intercom.PreviewPlayer
import app.net.ApiClient
import app.net.UnitResult
import app.net.legacy.LegacyApiClient

import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.EZOpenSDK
import com.videogo.openapi.EzvizAPI
import com.videogo.util.LocalInfo

import hik.common.os.hpnetsdk.HPNetSDK
import hik.common.os.hpnetsdk.error.CustomError
import hik.common.os.hpnetsdk.error.ErrorManager
import hik.common.os.hpnetsdk.error.ErrorUtil
import hik.common.os.hpnetsdk.error.HPNetError
import hik.common.os.hpnetsdk.error.HPNetSDKException
import hik.common.os.hpnetsdk.platform.bean.AbilitiesBean
import hik.common.os.hpnetsdk.platform.bean.OblatixInfoBean
import hik.common.os.hpnetsdk.platform.param.EzInfoParam
import hik.common.os.hpnetsdk.platform.param.Resource
import hik.common.os.hpnetsdk.platform.param.ResourceParam
import hik.common.os.hpnetsdk.player.AbsPlayer

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.util.Vector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object GlobalManage {
    /**
     * 保存已经拉起的播放实例
     */
    internal val playersByDevice: ConcurrentHashMap<String, ConcurrentHashMap<Int, WeakReference<AbsPlayer>>> =
        ConcurrentHashMap()
    /**
     * Intercom sessions under the same devSerial___id key, held weakly; refreshAbilities and
     * applyInitData read this map.
     */
    internal val sessions: ConcurrentHashMap<String, WeakReference<EzIntercom>> =
        ConcurrentHashMap()
    /**
     * Holds one player per key, the most recently registered; registerLatestPlayer replaces the
     * entry and notifies the previous occupant.
     */
    internal val latestPlayers: ConcurrentHashMap<String, WeakReference<AbsPlayer>> =
        ConcurrentHashMap()
    /**
     * Cache of init data by device serial; once an entry exists, fetchDeviceInfo never calls the
     * network for that serial again.
     */
    internal val entityByDevice: ConcurrentHashMap<String, OblatixInitEntity> =
        ConcurrentHashMap()
    /**
     * Vector gives synchronized add and remove, since callers change the list while the io poll
     * thread sends it as one request; the poll sends a copy taken under the Vector's lock.
     */
    private val watchedResources: Vector<Resource> = Vector()

    @Volatile
    internal var refreshIntervalMs = 5 * 60 * 1000L
    /**
     * Read only when the interval is created, so a change affects only the next poll that starts.
     */
    private var pollPeriodSeconds = 30L
    /**
     * A null or disposed handle means no poll is active, and startPolling may then create one.
     */
    private var pollDisposable: Disposable? = null

    @Synchronized
    fun putInitData(deviceSerial: String, data: OblatixInitEntity) {
        entityByDevice[deviceSerial] = data
    }

    /**
     * Returns true once init data for devSerial is available and applied; otherwise it returns
     * false and leaves the cause in ErrorManager's last error. It blocks the caller during the
     * network call while holding this object's lock, so refreshAbilities and the register methods
     * wait behind it.
     */
    @Synchronized
    fun fetchDeviceInfo(
        devSerial: String,
        callback: ((OblatixInitEntity?) -> Unit)?
    ): Boolean{
        // On a cache hit the callback and applyInitData run with the stored entity and no network
        // call is made.
        val cached = entityByDevice[devSerial]
        if (cached != null) {
            callback?.invoke(cached)
            applyInitData(cached)
            return true
        }

        try {
            var bean: OblatixInfoBean? = null
            // When no API client exists, the request is skipped, bean stays null and the method
            // ends with the invalid-data error below.
            val api = ApiClient.getStreamApi()
            if (api != null) {
                try {
                    val response = api
                        .getOblatixToken(getAuthHeader(), EzInfoParam(deviceSerial = devSerial))
                        .execute()
                    // An HTTP failure becomes an error code built from prefix 2 and the HTTP
                    // status, keeping it apart from the prefix 1 client-side codes below.
                    if (!response.isSuccessful) {
                        throw HPNetSDKException(
                            code = ErrorUtil.joinPrefixToCode("2", response.code()),
                            message = response.message()
                        )
                    }
                    val body = response.body()!!
                    // The platform signals success with errorCode 0. Any other value is rethrown
                    // with the server's own code and message, and a missing data field becomes a
                    // NullPointerException.
                    bean = if (OblatixInfoBean::class.java == Unit::class.java) {
                        UnitResult.unitResult as OblatixInfoBean
                    } else if (body.errorCode != "0") {
                        throw HPNetSDKException(
                            code = body.errorCode ?: "",
                            message = body.message
                        )
                    } else {
                        body.data ?: throw NullPointerException("null cannot be cast to non-null type hik.common.os.hpnetsdk.platform.bean.OblatixInfoBean")
                    }
                } catch (e: Exception) {
                    // Already-mapped errors pass through unchanged. Everything else is wrapped
                    // under prefix 1: JSON failures as 100001, socket timeouts as 100005 and
                    // anything else as 100007.
                    if (e is HPNetSDKException) throw e
                    if ((e is JsonParseException) || (e is JsonIOException)) {
                        throw HPNetSDKException(
                            code = ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_RESP_BODY_ERROR),
                            message = e.message,
                            cause = e
                        )
                    }
                    if (e is SocketTimeoutException) {
                        throw HPNetSDKException(
                            code = ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_REQUEST_TIMEOUT),
                            message = e.message,
                            cause = e
                        )
                    }
                    throw HPNetSDKException(
                        code = ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_NETWORK_EXCEPTION),
                        message = e.message,
                        cause = e
                    )
                }
            }

            // A null bean or a null conversion ends here as 100099 with a false result.
            val entity = bean?.convert2Entity()
            if (entity == null) {
                ErrorManager.setLastError(
                    HPNetError(
                        code = ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_UNKNOWN),
                        message = "data from saas is invalid"
                    )
                )
                return false
            }

            // The callback sees the entity before it is cached and applied. If applyInitData then
            // throws, the entry stays cached and the generic catch below still returns false.
            callback?.invoke(entity)
            putInitData(devSerial, entity)
            applyInitData(entity)
            return true
        } catch (e: HPNetSDKException) {
            // Mapped errors keep their own code in the last-error slot.
            e.printStackTrace()
            ErrorManager.setLastError(
                HPNetError(
                    code = e.code,
                    message = e.message ?: ""
                )
            )
            return false
        } catch (e: Exception) {
            // Anything unmapped, such as a failure inside applyInitData, is recorded under 100099.
            e.printStackTrace()
            ErrorManager.setLastError(
                HPNetError(
                    code = ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_UNKNOWN),
                    message = e.message ?: ""
                )
            )
            return false
        }
    }

    /**
     * Pushes data into the Oblatix SDK, changing only the parts that differ from its current state,
     * then alerts live players and sessions. Both flags are computed first because the steps below
     * change the values they compare.
     */
    @Synchronized
    fun applyInitData(data: OblatixInitEntity){
        // True only when the SDK had no access token before this call; in that first setup no
        // player or session is notified.
        val tokenChanged = EzvizAPI.getInstance().ezAccessToken == null
        val hasChanged = EzvizAPI.getInstance().appKey != data.appKey ||
                EzvizAPI.getInstance().serverUrl != data.apiUrl ||
                LocalInfo.getInstance().oAuthServAddr != data.authUrl ||
                (EzvizAPI.getInstance().ezAccessToken
                    ?.accessToken != data.accessToken)

        // A new app key reinitialises the library with the application context, and the SDK log
        // switch is reapplied straight after.
        if (EzvizAPI.getInstance().appKey != data.appKey) {
            EZGlobalSDK.initLib(
                HPNetSDK.application!!,
                data.appKey
            )
            EZOpenSDK.showSDKLog(Logger.enabled)
        }

        // If either URL differs, both are set together, because setServerUrl takes the pair.
        if (EzvizAPI.getInstance().serverUrl != data.apiUrl ||
            LocalInfo.getInstance().oAuthServAddr != data.authUrl
        ) {
            EZGlobalSDK.getInstance().setServerUrl(data.apiUrl, data.authUrl)
            // 地址变化时丢弃旧的客户端，下次按新地址重建
            if (LegacyApiClient.baseUrl != data.apiUrl) {
                LegacyApiClient.api = null
                LegacyApiClient.baseUrl = data.apiUrl
            }
        }

        // A missing token or a different token string both lead to setting data.accessToken.
        if (EzvizAPI.getInstance().ezAccessToken == null ||
            EzvizAPI.getInstance().ezAccessToken.accessToken != data.accessToken
        ) {
            EZGlobalSDK.getInstance().setAccessToken(data.accessToken)
        }

        // Notification runs only when a token already existed and something changed. Players whose
        // initData equals data and sessions whose entity equals data are skipped; preview players
        // get 104, other players 207 and sessions 304.
        if (!tokenChanged && hasChanged) {
            // Cleared weak references hit return@forEach, so collected players and sessions drop
            // out without error.
            playersByDevice.forEach {
                (it.value ?: return@forEach).apply {
                    forEach {
                        (it.value.get() ?: return@forEach).apply {
                            if (data == initData) return@forEach
                            postMessage(
                                if (this is PreviewPlayer) 104
                                else 207
                            )
                        }
                    }
                }
            }
            sessions.forEach {
                (it.value ?: return@forEach).apply {
                    (it.value.get() ?: return@forEach).apply {
                        if (data == entity) return@forEach
                        notifyMessage(304)
                    }
                }
            }
        }

        // Reapplied on every call so the SDK log follows Logger.enabled even when nothing else
        // changed.
        EZOpenSDK.showSDKLog(Logger.enabled)
    }

    /**
     * Every platform request carries the platform token as a Bearer authorization header.
     */
    internal fun getAuthHeader() = "Bearer ${HPNetSDK.getPlatformToken()}"

    private fun logError(e: Throwable?){
        e?.printStackTrace()
    }

    /**
     * Adds the resource and makes sure a poll is running; with no active poll, the zero delay
     * makes the first ability fetch start at once. Adding the same resource twice keeps two
     * entries.
     */
    fun watchResource(resource: Resource){
        Logger.debug("GlobalManage", "watchResource: ${resource.guid}")
        watchedResources.add(resource)
        startPolling(0L)
    }

    /**
     * Drops the resource locally and tells the server on an io thread. Vector.remove drops only
     * the first equal entry, and the poll keeps running, but refreshAbilities returns early once
     * the list is empty.
     */
    fun releaseResource(resource: Resource){
        Logger.debug("GlobalManage", "releaseResource: ${resource.guid}")
        watchedResources.remove(resource)
        val param = ResourceParam(arrayListOf(resource))
        // defer postpones building the observable, and so the blocking release call, until
        // subscription on the io scheduler; failures reach logError.
        Observable.defer {
            buildReleaseObservable(param)
        }.subscribeOn(Schedulers.io())
            .subscribe(::onUnitReceived, ::logError)
    }

    /**
     * Runs the release call synchronously and discards its response, then returns an empty
     * Observable, so the subscriber gets completion and never an item.
     */
    private fun buildReleaseObservable(resParam: ResourceParam): Observable<Unit> {
        val api = ApiClient.getStreamApi()
        if (api != null) {
            api.releaseResource(getAuthHeader(), resParam)?.let { call ->
                call.execute()
            }
        }
        return Observable.empty()
    }

    /**
     * Needed for the subscribe overload and never invoked, because buildReleaseObservable emits
     * nothing.
     */
    private fun onUnitReceived(unit: Unit) {}

    /**
     * Disposing stops the interval, and nulling the field lets the next watchResource start a
     * fresh poll.
     */
    fun cancelPoll() {
        pollDisposable?.dispose()
        pollDisposable = null
    }

    private fun startPolling(initialDelaySeconds: Long) {
        // A live subscription is kept, so repeated watchResource calls never stack intervals; only
        // a null or disposed handle leads to a new one.
        if (pollDisposable?.isDisposed == false) return
        cancelPoll()
        // The first tick comes after initialDelaySeconds and later ticks every pollPeriodSeconds;
        // with 0 and 30 the ticks land at 0s, 30s and 60s, each running refreshAbilities on the io
        // scheduler.
        pollDisposable = Observable.interval(
            initialDelaySeconds, pollPeriodSeconds, TimeUnit.SECONDS
        ).observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe(::onPollTick, ::logThrowable)
    }

    /**
     * 周期性地拉取已关注资源的能力
     */
    @Synchronized
    private fun refreshAbilities() {
        // With nothing watched no request is made, so a poll still running after the last release
        // sends nothing.
        if (watchedResources.isEmpty()) {
            return
        }

        // Errors here, including a missing client, propagate to onPollTick, which prints them and
        // lets the interval continue.
        val api = ApiClient.getStreamApi()!!
        val ability: AbilitiesBean
        try {
            val response =
                api.getAbilities(getAuthHeader(), ResourceParam(ArrayList(watchedResources)))
                    .execute()
            // Uses the same error mapping as fetchDeviceInfo: prefix 2 with the HTTP status, the
            // server code for a nonzero errorCode, and prefix 1 codes for client-side failures.
            if (!response.isSuccessful) {
                throw HPNetSDKException(
                    code = ErrorUtil.joinPrefixToCode("2", response.code()),
                    message = response.message()
                )
            }
            val body = response.body()!!
            ability = if (AbilitiesBean::class.java == Unit::class.java) {
                UnitResult.unitResult as AbilitiesBean
            } else if (body.errorCode != "0") {
                throw HPNetSDKException(
                    code = body.errorCode ?: "",
                    message = body.message
                )
            } else {
                body.data
                    ?: throw NullPointerException("null cannot be cast to non-null type hik.common.os.hpnetsdk.platform.bean.AbilitiesBean")
            }
        } catch (e: Exception) {
            if (e is HPNetSDKException) throw e
            if ((e is JsonParseException) || (e is JsonIOException)) {
                throw HPNetSDKException(
                    code = ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_RESP_BODY_ERROR),
                    message = e.message,
                    cause = e
                )
            }
            if (e is SocketTimeoutException) {
                throw HPNetSDKException(
                    code = ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_REQUEST_TIMEOUT), message = e.message, cause = e
                )
            }
            throw HPNetSDKException(
                code = ErrorUtil.joinPrefixToCode("1", CustomError.ERROR_NETWORK_EXCEPTION), message = e.message, cause = e
            )
        }
        // expireDuration is in seconds and becomes milliseconds, so 90 schedules a stop or timeout
        // 90000 ms out.
        ability.streamAbilityList?.forEach {
            Logger.debug("GlobalManage", "${it.deviceSerial}:${it.resourceId} added into abilities")
            // Types 0, 1 and 2 apply to players and types 0 and 4 to sessions, so type 0 reaches
            // both and other types are only logged.
            if (it.abilityType == 0 || it.abilityType == 1 || it.abilityType == 2) {
                // The key joins deviceSerial with resourceId, so a player is found only when the
                // resourceId matches the channelNo it registered with; every player under that key
                // is rescheduled.
                playersByDevice.get(it.deviceSerial.buildKey(it.resourceId))?.values?.forEach { player ->
                    player.get()?.scheduleStop(it.expireDuration * 1_000L)
                }
            }
            if (it.abilityType == 0 || it.abilityType == 4) {
                sessions.get(it.deviceSerial.buildKey(it.resourceId))?.get()
                    ?.scheduleTimeout(it.expireDuration * 1_000L)
            }
        }
    }

    /**
     * Catching here keeps a failed fetch off the subscriber's error path, since an Rx error would
     * end the interval.
     */
    private fun onPollTick(i: Long?) {
        try {
            refreshAbilities()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun logThrowable(e: Throwable?) {
        e?.printStackTrace()
    }

    /**
     * Registers a player under devSerial___channelNo and, inside that, by hashCode. Distinct
     * instances on one channel coexist, and the same instance registering again overwrites its own
     * entry.
     */
    @Synchronized
    fun registerPlayer(player: AbsPlayer) {
        val key =
            player.playerParam.devSerial.buildKey(player.playerParam.channelNo.toString())
        // Creates the inner map on first use; the lock stops two registrations for a new key from
        // creating separate maps.
        var players = playersByDevice[key]
        if (players == null) {
            players = ConcurrentHashMap()
            playersByDevice[key] = players
        }
        players[player.hashCode()] = WeakReference(player)
    }

    @Synchronized
    fun registerLatestPlayer(player: AbsPlayer) {
        val key =
            player.playerParam.devSerial.buildKey(player.playerParam.channelNo.toString())
        // If a different live player already holds the key, it gets onStateChanged and then 105
        // when it is a preview player, otherwise 208. Registering the same player again sends
        // nothing.
        latestPlayers[key]?.get()?.let {
            if (it.hashCode() != player.hashCode()) {
                val msg =
                    if (it is PreviewPlayer) 105 else 208
                it.onStateChanged()
                it.postMessage(msg)
            }
        }
        // The key always ends up pointing at the newest player.
        latestPlayers[key] = WeakReference(player)
    }

    /**
     * Joins the receiver and the code with three underscores, so serial ABC and channel 1 give
     * ABC___1.
     */
    private fun String.buildKey(playerCode: String) = "${this}___$playerCode"

    internal fun buildKey(devSerial: String, playerCode: String) = devSerial.buildKey(playerCode)
}
