package app.storage

import android.content.Context
import android.content.SharedPreferences
import app.legal.model.LegalInfoPackageList
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * implementation to store package lists in the local cache
 *
 * @param context the context to use for file i/o and shared preferences
 */
class LegalInfoStore(private val context: Context) {
    /**
     * All apps share one preferences file, with keys separated by appIdentifier.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("LdssoSharedPreferences", Context.MODE_PRIVATE)

    /**
     * For example, "demo" with revision 3 gives "legalInfoPackageList_demo_3.ser". Each revision
     * gets its own file.
     */
    private fun packageFileName(appIdentifier: String, packageRevision: Int)
            = "legalInfoPackageList_"+appIdentifier+"_"+packageRevision+".ser"
    private fun availableRevisionKey(appIdentifier: String)
        = appIdentifier+"_AVAILABLE_REVISION"
    private fun currentRevisionKey(appIdentifier: String)
            = appIdentifier+"_CURRENT_REVISION"

    private fun setAvailableRevision(appIdentifier: String, appAvailableRevision: Int) {
        // apply() writes to disk asynchronously, but later getInt calls in the same process
        // already see the new value.
        preferences.edit().putInt(availableRevisionKey(appIdentifier), appAvailableRevision).apply()
    }
    private fun setCurrentRevision(appIdentifier: String, appCurrentRevision: Int) {
        preferences.edit().putInt(currentRevisionKey(appIdentifier), appCurrentRevision).apply()
    }

    /**
     * -1 means nothing is stored yet, so any revision above -1 counts as newer.
     */
    private fun getAvailableRevision(appIdentifier: String)
        = preferences.getInt(availableRevisionKey(appIdentifier), -1)
    private fun getCurrentRevision(appIdentifier: String)
            = preferences.getInt(currentRevisionKey(appIdentifier), -1)

    /**
     * Accept a legal info package.
     *
     * This method will change the **[LegalInfoPackageStatus]** accepted of the
     * **[LegalInfoPackageList]** to true and call **[savePackageList]** to write the list
     * to the file system. In case the revision of the package is greater than the available
     * revision then it is updated.
     *
     * @param appIdentifier the application identifier under which the package will be stored
     *
     * @throws IOException in case IO on the file system failed
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    fun acceptPackage(appIdentifier: String) {
        // This reads the file of the current revision. If no current revision was ever promoted,
        // it opens the "_-1" file and fails with an IOException unless that file exists.
        loadPackageList(appIdentifier).apply {
            legalStatus.isConsentGiven = true
            // The list is saved under its own revision. That may differ from the current one it
            // was loaded from.
            savePackageList(appIdentifier, this)
        }
    }

    /**
     * load a legal info package list from the cache
     *
     * This method will read a binary stored Java serialized instance of [LegalInfoPackageList] from
     * a temporary package cache on the device. The content of this package is not modified by this
     * method.
     *
     * @param appIdentifier the application identifier under which the package will be stored
     * @return the parsed list instance, never null
     *
     * @throws IOException in case IO on the file system failed
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    fun loadPackageList(appIdentifier: String)
            = context.openFileInput(packageFileName(appIdentifier, getCurrentRevision(appIdentifier)))
        .use { ObjectInputStream(it).use { it.readObject() as LegalInfoPackageList } }

    /**
     * save a legal info package list to the cache
     *
     * This method will write the given **[legalInfoPackageList]** to a temporary package cache on
     * this device.
     *
     * @param appIdentifier the application identifier under which the package will be stored
     * @param legalInfoPackageList the content of this package as **[LegalInfoPackageList]**
     * @throws IOException in case IO on the file system failed
     */
    @Throws(IOException::class)
    fun savePackageList(appIdentifier: String, legalInfoPackageList: LegalInfoPackageList) {
        val packageRevision = legalInfoPackageList.legalStatus.revision
        val packageRevisionAvailable = getAvailableRevision(appIdentifier)

        val fileName = packageFileName(appIdentifier, packageRevision)
        // MODE_PRIVATE overwrites any existing file for the same revision.
        context.openFileOutput(fileName, Context.MODE_PRIVATE).use { ObjectOutputStream(it).use { it.writeObject(legalInfoPackageList) } }

        // The available revision only moves upward. An older revision is still written to its file
        // but leaves the key unchanged.
        if (packageRevision > packageRevisionAvailable) {
            setAvailableRevision(appIdentifier, packageRevision)
        }
    }

    /**
     * promotes the available revision to the current one if newer
     *
     * This method promotes the available app revision to the current one if the available one
     * is numerically greater.
     * This method sets the available revision to -1 if the revision was promoted.
     *
     * @param appIdentifier the application identifier under which the package will be stored
     */
    fun promoteAvailableRevision(appIdentifier: String) {
        val currentRevision = getCurrentRevision(appIdentifier)
        val availableRevision = getAvailableRevision(appIdentifier)
        // A package saved under a newer revision is not returned by loadPackageList until it is
        // promoted here.
        if (availableRevision > currentRevision) {
            setCurrentRevision(appIdentifier, availableRevision)
            // Resetting to -1 makes repeated calls do nothing until savePackageList records a
            // newer revision.
            setAvailableRevision(appIdentifier, -1)
        }
    }
}
