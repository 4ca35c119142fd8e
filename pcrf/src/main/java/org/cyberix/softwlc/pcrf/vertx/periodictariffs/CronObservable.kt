package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

/**
 * Cron timer for the periodic tariffs: emits once, at the next fire time of a Quartz cron (as in
 * TARIFF_PARAMS Cyberix-State-Reset-Period-N), on the given scheduler. A single emission keeps a
 * fired cron from re-sending the same state again; the next pass schedules the user anew.
 * An unparsable cron, or one that never fires again, is reported as an error.
 */
class CronObservable {
    private val parser = CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))

    fun cronspec(scheduler: Scheduler, cron: String): Observable<Long> = Observable.defer<Long> {
        val now = ZonedDateTime.now()
        val next = ExecutionTime.forCron(parser.parse(cron).validate()).nextExecution(now)
                .orElseThrow { IllegalArgumentException("Cron '$cron' has no next execution") }
        Observable.timer(Duration.between(now, next).toMillis(), TimeUnit.MILLISECONDS, scheduler)
    }
}
