package com.welbeno.netz.telephony

import android.app.Application
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.welbeno.netz.data.celldb.CellKey
import com.welbeno.netz.data.celldb.CellRadio
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityGsmBuilder
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthGsmBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder

/**
 * The serving cell, its timing advance and the neighbours as the app reads them (TelephonyManager →
 * [CellMonitor.snapshots]), then [CellInfoMapper]'s rules.
 */
@RunWith(RobolectricTestRunner::class)
class CellMonitorTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))

    private fun firstSnapshot(vararg cells: CellInfo): CellSnapshot {
        telephony.setAllCellInfo(cells.toList())
        return runBlocking { CellMonitor(app).snapshots().first() }
    }

    private fun lte(registered: Boolean, pci: Int, band: Int, rsrp: Int, ci: Int = Int.MAX_VALUE) =
        CellInfoLteBuilder.newBuilder()
            .setRegistered(registered)
            .setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setTac(4711).setCi(ci)
                    .setPci(pci).setEarfcn(6300).setBands(intArrayOf(band)).setBandwidth(10_000).build(),
            )
            .setCellSignalStrength(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-9).setRssnr(15)
                    .setTimingAdvance(10).build(),
            )
            .build()

    @Test
    fun lteServingCellWithNeighbours() {
        telephony.setNetworkOperatorName("Netz DE")
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        val snapshot = firstSnapshot(
            lte(registered = true, pci = 42, band = 20, rsrp = -80, ci = 123_456),
            lte(registered = false, pci = 7, band = 3, rsrp = -110),
        )

        assertEquals("Netz DE", snapshot.operatorName)
        assertEquals("LTE", snapshot.dataNetworkType)
        assertNull(snapshot.error)
        val serving = snapshot.serving!!
        assertEquals(NetworkGeneration.Lte, serving.generation)
        assertEquals(
            listOf("RSRP" to "-80 dBm", "RSRQ" to "-9 dB", "RSSNR" to "15 dB", "Bandbreite" to "10 MHz", "Timing Advance" to "10"),
            serving.metrics.map { it.label to it.value },
        )
        assertEquals(CellKey(CellRadio.Lte, 262, 1, 4711, 123_456), snapshot.servingKey)
        assertEquals(262, snapshot.mcc)
        assertEquals(781, snapshot.taDistance()?.meters)
        assertEquals(-80, snapshot.signalSample.dbm)

        val quality = measuredQuality(serving.dbm, serving.level)!!
        assertEquals(SignalQuality.Excellent, quality)
        val headline = headlineGuidance(quality, LinkQuality.of(serving.snrDb, serving.rsrqDb), hasMeasurement = true)
        assertTrue(headline.text.startsWith("Guter Empfang, saubere Verbindung"))
        assertNull(uplinkPowerNote(quality, hasMeasurement = true))

        val neighbour = snapshot.neighbors.single()
        assertEquals(listOf(3), neighbour.bands)
        assertEquals(7, neighbour.physicalId)
        assertNull(neighbour.cellId)
        assertEquals("B3 (1800 MHz)", RadioBands.nameWithFrequency(neighbour.generation, RadioBands.primaryBand(neighbour.generation, neighbour.bands)!!))
    }

    @Test
    fun gsmCellWithTimingAdvanceGivesDistance() {
        val gsm = CellInfoGsmBuilder.newBuilder()
            .setRegistered(true)
            .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("232").setMnc("03").setLac(12).setCid(345).build())
            .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).setTimingAdvance(3).build())
            .build()
        val snapshot = firstSnapshot(gsm)
        assertEquals(TaDistance(1_662, TimingAdvance.GSM_UNIT_METERS), snapshot.taDistance())
        assertEquals("3", snapshot.serving!!.metrics.single { it.label == "Timing Advance" }.value)
    }

    @Test
    fun noCellGivesItsErrorAndASampleWithoutDbm() {
        val snapshot = firstSnapshot(lte(registered = false, pci = 7, band = 3, rsrp = -110))
        assertEquals(CellReadError.NoCell, snapshot.error)
        assertNull(snapshot.serving)
        assertEquals(1, snapshot.neighborCount)
        assertNull(snapshot.signalSample.dbm)
        assertNull(snapshot.mcc)
    }

    @Test
    fun mapperDropsUnavailableValuesAndMapsNr() {
        val bare = CellInfoMapper.map(
            CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(9).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().build())
                .build(),
        )!!
        assertEquals(List(6) { null }, listOf(bare.mcc, bare.areaCode, bare.physicalId, bare.arfcn, bare.dbm, bare.timingAdvance))
        assertEquals(9L, bare.cellId)
        assertTrue(bare.metrics.isEmpty())
        assertNull(CellKey.fromServingCell(bare))

        val nr = CellInfoMapper.map(
            CellInfoNrBuilder.newBuilder()
                .setCellIdentity(
                    CellIdentityNrBuilder.newBuilder().setMcc("262").setMnc("02").setTac(5).setNci(12_345_678_901L)
                        .setPci(300).setNrarfcn(636_666).setBands(intArrayOf(78)).build(),
                )
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-100).setSsRsrq(-12).setSsSinr(4).build())
                .build(),
        )!!
        assertEquals(NetworkGeneration.Nr, nr.generation)
        assertEquals("NCI" to 12_345_678_901L, nr.cellIdLabel to nr.cellId)
        assertEquals(listOf(78), nr.bands)
        assertEquals(
            listOf("SS-RSRP" to "-100 dBm", "SS-RSRQ" to "-12 dB", "SS-SINR" to "4 dB"),
            nr.metrics.map { it.label to it.value },
        )
        assertNull(nr.taDistance)
    }

    @Test
    fun servingIsTheFirstRegisteredCellAndTheRestAreNeighbours() {
        val other = lte(registered = false, pci = 1, band = 3, rsrp = -100)
        val first = lte(registered = true, pci = 2, band = 20, rsrp = -90)
        val second = lte(registered = true, pci = 3, band = 7, rsrp = -95)
        val cells = listOf(other, first, second)
        val serving = CellInfoMapper.findServing(cells)
        assertTrue(serving === first)
        assertEquals(listOf(1, 3), CellInfoMapper.mapNeighbors(cells, serving).map { it.physicalId })
        assertEquals(3, CellInfoMapper.mapNeighbors(cells, null).size)
        assertNull(CellInfoMapper.findServing(listOf(other)))
    }
}
