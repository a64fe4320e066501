/*
 * Holds List<License> at runtime so Gson can build typed license lists.
 */
package br.gov.tordetra.lince.viewcontroller;

import com.google.gson.reflect.TypeToken;

import licenses.License;

import java.util.List;

public final class LicenseListType extends TypeToken<List<License>> {
}
