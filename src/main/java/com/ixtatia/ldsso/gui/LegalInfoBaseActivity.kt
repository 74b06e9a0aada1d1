/*
 * Base screen for showing one legal info package. onCreate builds the asset reader, HTML helpers
 * and store, then reads two intent extras and looks up the stored package for that app identifier
 * and language. The options menu's share item turns the package into styled HTML, writes it to a
 * private file and offers it to other apps through a FileProvider URI and a chooser. Subclasses
 * may read the lateinit fields only after super.onCreate has set them; earlier reads throw
 * UninitializedPropertyAccessException.
 */
package com.ixtatia.ldsso.gui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.legal.info.R
import app.legal.model.LegalInfoPackage
import app.storage.LegalInfoStore
import app.html.AssetFileReader
import app.html.CustomTypefaceSpan
import app.html.HtmlLinkExtractor
import app.html.HtmlProcessor
import app.html.StylesheetLinkBuilder
import java.io.File
import java.io.IOException

/**
 * Base activity that holds a [LegalInfoPackage] and shares it as an HTML file.
 */
open class LegalInfoBaseActivity : AppCompatActivity() {
    /**
     * Keys callers must set on the launching intent.
     */
    companion object {
        /**
         * These are plain vals, not const, so Java code reaches them through the Companion getters
         * rather than as static fields.
         */
        val EXTRA_APP_IDENTIFIER = "ExtraAppIdentifier"
        val EXTRA_LEGAL_INFO_LANGUAGE = "ExtraLegalInfoLanguage"
    }

    lateinit var assetFileReader: AssetFileReader
    lateinit var persistenceManager: LegalInfoStore
    protected lateinit var htmlGenerator: StylesheetLinkBuilder
    protected lateinit var htmlAnalyzer: HtmlLinkExtractor
    protected lateinit var htmlModifier: HtmlProcessor

    protected lateinit var appIdentifier: String
    protected lateinit var legalInfoLanguage: String
    /**
     * Set by readIntentExtras; the share action builds its HTML from it.
     */
    protected lateinit var legalInfoPackage: LegalInfoPackage

    /**
     * Both extras select the package; if no persisted package matches, the activity fails here
     * with IllegalStateException instead of showing empty content.
     */
    private fun readIntentExtras(intent: Intent) {
        appIdentifier = intent.getStringExtra(EXTRA_APP_IDENTIFIER)
        legalInfoLanguage = intent.getStringExtra(EXTRA_LEGAL_INFO_LANGUAGE)
        try {
            // A ClassNotFoundException from loading the persisted list is treated the same as a
            // missing package.
            legalInfoPackage = findLegalInfoPackage()
        } catch (e: IOException) {
            throw IllegalStateException("No LegalInfoPackage available")
        } catch (e: ClassNotFoundException) {
            throw IllegalStateException("No LegalInfoPackage available")
        }
    }

    /**
     * Picks the first persisted package whose language equals the requested one; no match raises
     * IOException, which the caller turns into IllegalStateException.
     */
    private fun findLegalInfoPackage(): LegalInfoPackage {
        // Find package in list of persisted packages.
        val legalInfoPackages = persistenceManager.loadPackageList(appIdentifier).legalInfoPackageList
        // The comparison is exact and case-sensitive, so "en" does not match "EN".
        return legalInfoPackages.firstOrNull { it.legalInfoLanguage.equals(legalInfoLanguage) }
                ?: throw IOException("LegalInfoPackage not found!")
    }

    private fun initHelpers() {
        assetFileReader = AssetFileReader(this, "UTF-8")
        htmlGenerator = StylesheetLinkBuilder()
        htmlAnalyzer = HtmlLinkExtractor()
        htmlModifier = HtmlProcessor(htmlAnalyzer)
        persistenceManager = LegalInfoStore(this)
    }

    private fun shareLegalInfo() {
        try {
            val filename = getString(R.string.export_file_name)
            // MODE_PRIVATE replaces any earlier export, so each share sends only the current
            // content.
            openFileOutput(filename, Context.MODE_PRIVATE).use { outputStream ->
                val content = htmlModifier.wrapHtml(legalInfoPackage.buildHtml(), assetFileReader.readAssetFile("css/export_style.css"))
                // Kotlin's toByteArray encodes as UTF-8, the same charset the asset reader was
                // built with.
                outputStream.write(content.toByteArray())
            }
            // openFileOutput writes into filesDir, so this path points at the file just written.
            val file = File(filesDir.absolutePath + "/" + filename)
            // The authority is the package name; it must match the FileProvider declared for this
            // app or getUriForFile throws.
            val contentUri = FileProvider.getUriForFile(this, applicationContext.packageName, file)
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)
            intent.type = "text/html"
            // The grant lets the chosen app open the private file through the content URI.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // createChooser makes Android show the app picker every time instead of going to a
            // default handler.
            startActivity(Intent.createChooser(intent, ""))
        } catch (e:ClassNotFoundException) {
            // On either failure the trace is only printed: no share sheet opens and the activity
            // stays as it was.
            e.printStackTrace()
        } catch (e:IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Sets a customized title for the Action Bar.
     */
    protected fun setActionBarTitle(title: String) {
        val actionBar = supportActionBar
        // Without an action bar, for example under a theme that has none, the title is left
        // unchanged.
        if (actionBar != null) {
            val spannableTitle = SpannableString(title)
            // The span loads the font from assets each time a title is set.
            val fontSpan = CustomTypefaceSpan(this, "DaimlerCS_Regular_App.ttf")
            spannableTitle.setSpan(fontSpan, 0, spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            actionBar.title = spannableTitle
        }
    }

    /**
     * initHelpers must run before readIntentExtras, because the package lookup reads through
     * persistenceManager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initHelpers()
        readIntentExtras(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.legal_info_menu, menu)
        // Returning true makes the menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item, such as Up navigation, goes to the default handling.
        return if (item.itemId == R.id.share) {
            shareLegalInfo()
            true
        } else super.onOptionsItemSelected(item)
    }

}
