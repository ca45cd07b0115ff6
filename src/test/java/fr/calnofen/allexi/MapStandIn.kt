package fr.calnofen.allexi

import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.internal.maps.zzx
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.internal.IUiSettingsDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import org.mockito.Mockito
import org.mockito.Mockito.mock

/**
 * A stand-in of Play services' map (its renderer is not here): a Mockito IGoogleMapDelegate whose camera looks at
 * (43.1242, 5.928) and whose markers stand where they are put. It first sets up what the Maps library sets up when
 * its renderer loads: camera moves and marker icons.
 */
fun mapDelegate(): IGoogleMapDelegate {
    CameraUpdateFactory.zza(mock(ICameraUpdateFactoryDelegate::class.java, Mockito.RETURNS_MOCKS))
    BitmapDescriptorFactory.zza(mock(zzi::class.java, Mockito.RETURNS_MOCKS))
    val delegate = mock(IGoogleMapDelegate::class.java)
    val projection = mock(IProjectionDelegate::class.java)
    Mockito.`when`(delegate.uiSettings).thenReturn(mock(IUiSettingsDelegate::class.java))
    Mockito.`when`(delegate.cameraPosition).thenReturn(CameraPosition(LatLng(43.1242, 5.928), 14f, 0f, 0f))
    Mockito.`when`(delegate.projection).thenReturn(projection)
    val nearLeft = LatLng(43.11, 5.91)
    val farRight = LatLng(43.14, 5.95)
    Mockito.`when`(projection.visibleRegion).thenReturn(VisibleRegion(nearLeft, LatLng(43.11, 5.95),
        LatLng(43.14, 5.91), farRight, LatLngBounds(nearLeft, farRight)))
    Mockito.`when`(delegate.addMarker(Mockito.any())).thenAnswer { call ->
        mock(zzx::class.java).also {
            Mockito.`when`(it.zzi()).thenReturn(call.getArgument<MarkerOptions>(0).position)
            Mockito.`when`(it.zzh()).thenReturn(mock(ObjectWrapper::class.java)) // no tag
        }
    }
    return delegate
}
