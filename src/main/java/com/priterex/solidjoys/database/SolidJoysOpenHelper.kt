/*
 * Keeps a local SQLite table of devotionals and reads and writes it. onCreate builds the current
 * schema and its indexes, and onUpgrade brings older files forward one guarded step at a time.
 * addDevoList merges a downloaded array into the table inside a single transaction, matching rows
 * by sjuid first and then by lang and monthday. Lookups return the no-argument Devotional() when
 * no row matches, and addDevoList treats a null sjuid or monthday on the result as a miss. Methods
 * without a db parameter open their own database and close it before returning; the overloads that
 * take db leave it open, so they can run inside a caller's transaction.
 */
package com.priterex.solidjoys.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.crashlytics.android.Crashlytics
import com.priterex.solidjoys.models.domain.Devotional

import java.util.Collections

/**
 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file the first time a
 * database is opened. It calls onCreate for a new file and onUpgrade for an older one.
 */
class SolidJoysOpenHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Builds the latest schema directly, so a fresh install never runs onUpgrade. The columns and
     * indexes here must match what the upgrade steps leave behind: dayofyear and DEVOS_INDX02 are
     * absent because the version-5 step removes them.
     */
    override fun onCreate(db: SQLiteDatabase) {
        var CREATE_DEVOS_TABLE = "CREATE TABLE " + TABLE_DEVOS + " ("
        // id is a surrogate key. Nothing in this class reads or matches rows by it; rows are found
        // by sjuid or by lang and monthday instead.
        CREATE_DEVOS_TABLE += "$KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
        CREATE_DEVOS_TABLE += "$KEY_LANG TEXT, "
        CREATE_DEVOS_TABLE += "$KEY_SJUID TEXT, "
        CREATE_DEVOS_TABLE += "$KEY_MONTHDAY INTEGER, "
        CREATE_DEVOS_TABLE += "$KEY_TITLE TEXT, "
        CREATE_DEVOS_TABLE += "$KEY_REF_URL_TEXT TEXT, "
        CREATE_DEVOS_TABLE += "$KEY_REF_URL TEXT, "
        CREATE_DEVOS_TABLE += "$KEY_CANONICAL_URL TEXT, "
        CREATE_DEVOS_TABLE += "$KEY_SHARE_URL TEXT, "
        CREATE_DEVOS_TABLE += "$KEY_HTML_CONTENT TEXT, "
        CREATE_DEVOS_TABLE += "$KEY_FAVORITE INTEGER)"
        db.execSQL(CREATE_DEVOS_TABLE)

        // Backs the sjuid lookups in getDevo, the sjuid-keyed update in addDevoList, and
        // setDevoFavorite.
        var CREATE_INDEX: String = "CREATE INDEX DEVOS_INDX01 ON devos (sjuid)"
        db.execSQL(CREATE_INDEX)

        // Backs the lang and monthday lookup that addDevoList uses when a devotional has no sjuid
        // match.
        CREATE_INDEX = "CREATE INDEX DEVOS_INDX03 ON devos (lang, monthday)"
        db.execSQL(CREATE_INDEX)

        // Backs the favorite query in getFavoriteDevos.
        CREATE_INDEX = "CREATE INDEX DEVOS_INDX04 ON devos (lang, favorite);"
        db.execSQL(CREATE_INDEX)

        // Backs the lang filter in getDevoCount.
        CREATE_INDEX = "CREATE INDEX DEVOS_INDX05 ON devos (lang);"
        db.execSQL(CREATE_INDEX)
    }

    /**
     * Each step is guarded by oldVersion <= n rather than an equality, so a file several versions
     * behind runs every later step in order. For example, upgrading from 3 to 6 runs the steps for
     * 3, 4 and 5. A SQLException is caught per step, so a failing statement skips the rest of that
     * step's statements but not the later steps.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (newVersion > oldVersion) {
            if (oldVersion <= 1) {
                try {
                    // The columns are added one statement at a time. If one ALTER throws, such as
                    // when the column already exists, the remaining ALTERs in this block are
                    // skipped by the catch below.
                    db.execSQL("ALTER TABLE " + TABLE_DEVOS + " ADD COLUMN " + KEY_MONTHDAY + " INTEGER;")
                    db.execSQL("ALTER TABLE " + TABLE_DEVOS + " ADD COLUMN " + KEY_DAYOFYEAR + " INTEGER;")
                    db.execSQL("ALTER TABLE " + TABLE_DEVOS + " ADD COLUMN " + KEY_TITLE + " TEXT;")
                    db.execSQL("ALTER TABLE " + TABLE_DEVOS + " ADD COLUMN " + KEY_REF_URL + " TEXT;")
                    db.execSQL("ALTER TABLE " + TABLE_DEVOS + " ADD COLUMN " + KEY_REF_URL_TEXT + " TEXT;")
                    db.execSQL("ALTER TABLE " + TABLE_DEVOS + " ADD COLUMN " + KEY_SHARE_URL + " TEXT;")
                } catch (e: SQLException) {
                    // all good
                }

            }
            // Adds canonical_url for files created at version 2 or earlier.
            if (oldVersion <= 2) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_DEVOS + " ADD COLUMN " + KEY_CANONICAL_URL + " TEXT;")
                } catch (e: SQLException) {
                    // all good
                }

            }
            // The sjuid column must exist before mapFavorites runs, because mapFavorites writes
            // into it. A failure of the ALTER therefore also skips the mapping.
            if (oldVersion <= 3) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_DEVOS + " ADD COLUMN " + KEY_SJUID + " TEXT;")
                    mapFavorites(db)
                } catch (e: SQLException) {
                    // all good
                }

            }
            // Adds lang and then fills it from the sjuid suffix. Each index is dropped if present
            // before being recreated, so a file that already has DEVOS_INDX02 to DEVOS_INDX04 does
            // not fail on those statements.
            if (oldVersion <= 4) {
                try {
                    db.execSQL("ALTER TABLE devos ADD COLUMN lang TEXT;")
                    db.execSQL("DROP INDEX IF EXISTS DEVOS_INDX02;")
                    db.execSQL("CREATE INDEX DEVOS_INDX02 ON devos (lang, dayofyear);")
                    db.execSQL("DROP INDEX IF EXISTS DEVOS_INDX03;")
                    db.execSQL("CREATE INDEX DEVOS_INDX03 ON devos (lang, monthday);")
                    db.execSQL("DROP INDEX IF EXISTS DEVOS_INDX04;")
                    db.execSQL("CREATE INDEX DEVOS_INDX04 ON devos (lang, favorite);")
                    db.execSQL("CREATE INDEX DEVOS_INDX05 ON devos (lang)")
                    // A sjuid ending in "-en" gives lang 'en', and one ending in "-ko" gives 'ko'.
                    // This is the same suffix rule addDevoList applies with substringAfterLast.
                    // Rows whose sjuid matches neither suffix keep a null lang.
                    db.execSQL("UPDATE devos SET LANG = 'en' WHERE sjuid LIKE '%-en';")
                    db.execSQL("UPDATE devos SET LANG = 'ko' WHERE sjuid LIKE '%-ko';")
                } catch (e: SQLException) {
                    // all good
                }

            }
            // The index on dayofyear is dropped before the column itself, because SQLite will not
            // drop a column that an index still uses.
            if (oldVersion <= 5) {
                try {
                    db.execSQL("DROP INDEX IF EXISTS DEVOS_INDX02;")
                    db.execSQL("ALTER TABLE devos DROP COLUMN " + KEY_DAYOFYEAR + ";")
                } catch (e: SQLException) {
                    // all good
                }

            }
            // Drops the table and rebuilds it through onCreate, discarding every stored row,
            // favorites included.
            if (oldVersion > 6) {
                db.execSQL("DROP TABLE IF EXISTS $TABLE_DEVOS")
                onCreate(db)
            }
        }
    }

    // Fills in the sjuid of existing rows, keyed by their monthday
    private fun mapFavorites(db: SQLiteDatabase) {
        // Each key is compared with the monthday column, and its value becomes the sjuid of the
        // rows that match. Every value here ends in "-en", so the version-4 step later sets lang
        // to 'en' on the rows this mapping touched.
        val map = HashMap<Int, String>()
        map[101] = "d6v95-en"
        map[102] = "69rm8-en"
        map[103] = "4l2co-en"
        map[104] = "78n9k-en"
        map[105] = "6a10p-en"
        map[106] = "bsh81-en"
        map[107] = "0muh3-en"
        map[108] = "3ap38-en"
        map[109] = "7mhnj-en"
        map[110] = "0tbia-en"
        map[111] = "3csmb-en"
        map[112] = "5bnto-en"
        map[113] = "80t43-en"
        map[114] = "9vi7e-en"
        map[115] = "2tt5q-en"
        map[116] = "1irca-en"
        map[117] = "63vuh-en"
        map[118] = "bel28-en"
        map[119] = "476v2-en"
        map[120] = "6glp2-en"
        map[121] = "83vgs-en"
        map[122] = "ajsal-en"
        map[123] = "e9h6b-en"
        map[124] = "e9a3u-en"
        map[125] = "9ilbf-en"
        map[126] = "33caa-en"
        map[127] = "5jka2-en"
        map[128] = "10ohj-en"
        map[129] = "2ebtn-en"
        map[130] = "eoc5j-en"
        map[131] = "dt95f-en"
        map[201] = "1t9ds-en"
        map[202] = "ffl1b-en"
        map[203] = "6pt9i-en"
        map[204] = "0ufha-en"
        map[205] = "4i61f-en"
        map[206] = "er2d2-en"
        map[207] = "54mir-en"
        map[208] = "fn1lf-en"
        map[209] = "ab4j3-en"
        map[210] = "bbp27-en"
        map[211] = "5jmgs-en"
        map[212] = "203fr-en"
        map[213] = "bp8ha-en"
        map[214] = "eg7fm-en"
        map[215] = "3nm56-en"
        map[216] = "8h54d-en"
        map[217] = "asiu5-en"
        map[218] = "1c03f-en"
        map[219] = "c3u0t-en"
        map[220] = "3ei22-en"
        map[221] = "6qvt9-en"
        map[222] = "b0gta-en"
        map[223] = "0pm41-en"
        map[224] = "avq3o-en"
        map[225] = "fshrg-en"
        map[226] = "bfe7q-en"
        map[227] = "cc9ik-en"
        map[228] = "ade34-en"
        map[229] = "d67ap-en"
        map[301] = "84h80-en"
        map[302] = "4a3nc-en"
        map[303] = "bm96l-en"
        map[304] = "3lufe-en"
        map[305] = "76s2b-en"
        map[306] = "51sef-en"
        map[307] = "ff3li-en"
        map[308] = "9iirj-en"
        map[309] = "5d1go-en"
        map[310] = "358qv-en"
        map[311] = "7ck8t-en"
        map[312] = "3v1uc-en"
        map[313] = "fd8ht-en"
        map[314] = "e2era-en"
        map[315] = "3l26h-en"
        map[316] = "5iuvn-en"
        map[317] = "2hq1j-en"
        map[318] = "7bn6u-en"
        map[319] = "072t2-en"
        map[320] = "4ljvn-en"
        map[321] = "4beii-en"
        map[322] = "6l0sk-en"
        map[323] = "feqq1-en"
        map[324] = "2j1pq-en"
        map[325] = "8onq9-en"
        map[326] = "7pqqq-en"
        map[327] = "59v03-en"
        map[328] = "a00g7-en"
        map[329] = "0aj52-en"
        map[330] = "357p0-en"
        map[331] = "feova-en"
        map[401] = "5cjl9-en"
        map[402] = "64c7n-en"
        map[403] = "5thlf-en"
        map[404] = "6h4c5-en"
        map[405] = "ab5se-en"
        map[406] = "1v4vq-en"
        map[407] = "bdjao-en"
        map[408] = "abdoe-en"
        map[409] = "2d40c-en"
        map[410] = "d7l51-en"
        map[411] = "8t58b-en"
        map[412] = "3jm73-en"
        map[413] = "2a8ua-en"
        map[414] = "bq4le-en"
        map[415] = "8ksts-en"
        map[416] = "69cls-en"
        map[417] = "6fljn-en"
        map[418] = "f90rr-en"
        map[419] = "9onj3-en"
        map[420] = "160fn-en"
        map[421] = "8hosv-en"
        map[422] = "b042e-en"
        map[423] = "akodt-en"
        map[424] = "2odrk-en"
        map[425] = "0vrdc-en"
        map[426] = "668el-en"
        map[427] = "b6pmk-en"
        map[428] = "8jgf1-en"
        map[429] = "2stf9-en"
        map[430] = "96qfd-en"
        map[501] = "365jo-en"
        map[502] = "arjl8-en"
        map[503] = "1b4q5-en"
        map[504] = "fgbcp-en"
        map[505] = "1cal5-en"
        map[506] = "8d8pa-en"
        map[507] = "0f7kq-en"
        map[508] = "4ed4d-en"
        map[509] = "bj515-en"
        map[510] = "6leei-en"
        map[511] = "ffvuh-en"
        map[512] = "4rnoc-en"
        map[513] = "1th12-en"
        map[514] = "478qc-en"
        map[515] = "268ti-en"
        map[516] = "5safp-en"
        map[517] = "a00dn-en"
        map[518] = "4a3dq-en"
        map[519] = "00gd9-en"
        map[520] = "1a8qj-en"
        map[521] = "bjld7-en"
        map[522] = "39o4v-en"
        map[523] = "f64dp-en"
        map[524] = "e0q9l-en"
        map[525] = "e3u6v-en"
        map[526] = "2ao4h-en"
        map[527] = "djhqv-en"
        map[528] = "3ka9b-en"
        map[529] = "5pebr-en"
        map[530] = "bpdh4-en"
        map[531] = "5qqlv-en"
        map[601] = "1l3f4-en"
        map[602] = "d3kb5-en"
        map[603] = "a43s9-en"
        map[604] = "ael4p-en"
        map[605] = "aip4p-en"
        map[606] = "bv4h5-en"
        map[607] = "6pqdd-en"
        map[608] = "4nblm-en"
        map[609] = "5bood-en"
        map[610] = "av2cp-en"
        map[611] = "d0m4s-en"
        map[612] = "c556a-en"
        map[613] = "bbdv8-en"
        map[614] = "8347f-en"
        map[615] = "02kl8-en"
        map[616] = "1l7e9-en"
        map[617] = "1838q-en"
        map[618] = "9t4fq-en"
        map[619] = "aan6v-en"
        map[620] = "7610o-en"
        map[621] = "4qald-en"
        map[622] = "1kqcp-en"
        map[623] = "2ort7-en"
        map[624] = "fafld-en"
        map[625] = "3t657-en"
        map[626] = "crdgm-en"
        map[627] = "cb1lp-en"
        map[628] = "b3ab9-en"
        map[629] = "4ce79-en"
        map[630] = "60oav-en"
        map[701] = "f1qn0-en"
        map[702] = "01n7c-en"
        map[703] = "7pfqa-en"
        map[704] = "8lf0a-en"
        map[705] = "ap2rj-en"
        map[706] = "228q1-en"
        map[707] = "2jg61-en"
        map[708] = "94ehg-en"
        map[709] = "e6sj3-en"
        map[710] = "5pcj5-en"
        map[711] = "1vrlv-en"
        map[712] = "clgej-en"
        map[713] = "53sc0-en"
        map[714] = "414hp-en"
        map[715] = "a5u59-en"
        map[716] = "ahrgm-en"
        map[717] = "1rtv2-en"
        map[718] = "5p02k-en"
        map[719] = "do6q4-en"
        map[720] = "5ksni-en"
        map[721] = "8so42-en"
        map[722] = "bn3ug-en"
        map[723] = "6n1mj-en"
        map[724] = "ah40e-en"
        map[725] = "7mkkl-en"
        map[726] = "5vmb2-en"
        map[727] = "3e4to-en"
        map[728] = "18037-en"
        map[729] = "6ii70-en"
        map[730] = "5vuna-en"
        map[731] = "1dc7f-en"
        map[801] = "0ogb8-en"
        map[802] = "9lv8h-en"
        map[803] = "f16o9-en"
        map[804] = "dkdfs-en"
        map[805] = "1uqog-en"
        map[806] = "04maj-en"
        map[807] = "2ablb-en"
        map[808] = "9lkbi-en"
        map[809] = "f55oq-en"
        map[810] = "bbtd6-en"
        map[811] = "cb2pq-en"
        map[812] = "bchvr-en"
        map[813] = "9s2l8-en"
        map[814] = "98ef7-en"
        map[815] = "c2ge9-en"
        map[816] = "0egib-en"
        map[817] = "2dh83-en"
        map[818] = "8m0l5-en"
        map[819] = "97l9u-en"
        map[820] = "1kdfg-en"
        map[821] = "f7de2-en"
        map[822] = "4l1k7-en"
        map[823] = "3jqq1-en"
        map[824] = "bpqu7-en"
        map[825] = "e3k1t-en"
        map[826] = "ckehe-en"
        map[827] = "07ik3-en"
        map[828] = "7at5c-en"
        map[829] = "4d1fp-en"
        map[830] = "fmsbd-en"
        map[831] = "9oc7g-en"
        map[901] = "55u5u-en"
        map[902] = "c0p71-en"
        map[903] = "a9hgc-en"
        map[904] = "43s0g-en"
        map[905] = "48b22-en"
        map[906] = "412p5-en"
        map[907] = "14vpa-en"
        map[908] = "1i6c4-en"
        map[909] = "9f0ni-en"
        map[910] = "3l935-en"
        map[911] = "47e9n-en"
        map[912] = "2a44l-en"
        map[913] = "2sonl-en"
        map[914] = "0khpt-en"
        map[915] = "dfb2r-en"
        map[916] = "adpqq-en"
        map[917] = "0d1kp-en"
        map[918] = "fvq6j-en"
        map[919] = "1vi68-en"
        map[920] = "1u3m7-en"
        map[921] = "cueti-en"
        map[922] = "b9dkf-en"
        map[923] = "04fph-en"
        map[924] = "4du52-en"
        map[925] = "ea9hm-en"
        map[926] = "497h9-en"
        map[927] = "fs0kg-en"
        map[928] = "2g2kb-en"
        map[929] = "0c8vv-en"
        map[930] = "99750-en"
        map[1001] = "8tegr-en"
        map[1002] = "26sd0-en"
        map[1003] = "f4mof-en"
        map[1004] = "e0acl-en"
        map[1005] = "7fbk5-en"
        map[1006] = "ca1u0-en"
        map[1007] = "02sbm-en"
        map[1008] = "808os-en"
        map[1009] = "bue7k-en"
        map[1010] = "8e2ea-en"
        map[1011] = "0mav4-en"
        map[1012] = "b4bbp-en"
        map[1013] = "a8663-en"
        map[1014] = "3onqq-en"
        map[1015] = "e8nv1-en"
        map[1016] = "b1m1o-en"
        map[1017] = "egbvc-en"
        map[1018] = "917li-en"
        map[1019] = "0juq7-en"
        map[1020] = "8022i-en"
        map[1021] = "2rbil-en"
        map[1022] = "0rr23-en"
        map[1023] = "1t1ms-en"
        map[1024] = "7mvna-en"
        map[1025] = "evhns-en"
        map[1026] = "d2ktd-en"
        map[1027] = "9o4t2-en"
        map[1028] = "16nvp-en"
        map[1029] = "4n9gv-en"
        map[1030] = "8p3j7-en"
        map[1031] = "b8bao-en"
        map[1101] = "a12c5-en"
        map[1102] = "c1l9l-en"
        map[1103] = "36t91-en"
        map[1104] = "1fbup-en"
        map[1105] = "4ar9c-en"
        map[1106] = "fblff-en"
        map[1107] = "4sr0u-en"
        map[1108] = "bt3o4-en"
        map[1109] = "37lmg-en"
        map[1110] = "9i8pr-en"
        map[1111] = "d8s0k-en"
        map[1112] = "2k5ik-en"
        map[1113] = "0dth0-en"
        map[1114] = "arcdc-en"
        map[1115] = "3ao7k-en"
        map[1116] = "6ab3f-en"
        map[1117] = "2g13r-en"
        map[1118] = "60kqi-en"
        map[1119] = "4958a-en"
        map[1120] = "1vldb-en"
        map[1121] = "1suag-en"
        map[1122] = "2r0af-en"
        map[1123] = "92qg2-en"
        map[1124] = "6r5ng-en"
        map[1125] = "apa1h-en"
        map[1126] = "89igi-en"
        map[1127] = "dhrm7-en"
        map[1128] = "cism7-en"
        map[1129] = "257i1-en"
        map[1130] = "61pgv-en"
        map[1201] = "ca822-en"
        map[1202] = "8cskb-en"
        map[1203] = "1b4rc-en"
        map[1204] = "9grtc-en"
        map[1205] = "8d6rb-en"
        map[1206] = "8g98c-en"
        map[1207] = "63d97-en"
        map[1208] = "2q7di-en"
        map[1209] = "1vbdp-en"
        map[1210] = "4ksg2-en"
        map[1211] = "33l6i-en"
        map[1212] = "3f4mq-en"
        map[1213] = "a9ekq-en"
        map[1214] = "arjr4-en"
        map[1215] = "dbh7m-en"
        map[1216] = "73nsn-en"
        map[1217] = "f5su3-en"
        map[1218] = "a2n70-en"
        map[1219] = "65ana-en"
        map[1220] = "2m2c1-en"
        map[1221] = "7qivs-en"
        map[1222] = "fimd4-en"
        map[1223] = "3bp6a-en"
        map[1224] = "87gpo-en"
        map[1225] = "ah8iq-en"
        map[1226] = "2av4k-en"
        map[1227] = "acsto-en"
        map[1228] = "a1k7r-en"
        map[1229] = "djk40-en"
        map[1230] = "2c9ts-en"
        map[1231] = "ajrj9-en"

        // The key is turned into a string because selection arguments are strings. For example,
        // key 101 binds "101" and updates every row whose monthday is 101. Rows whose monthday is
        // not a key keep a null sjuid.
        for ((key, value) in map) {
            val id = key.toString()
            val values = ContentValues()
            values.put(KEY_SJUID, value)
            // updating row
            db.updateWithOnConflict(TABLE_DEVOS, values, "$KEY_MONTHDAY=?", arrayOf(id), SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * A null array returns before any database is opened. All rows are written in one transaction,
     * so an exception from any devotional rolls back the whole batch. The exception is logged to
     * Crashlytics and rethrown, and the database is closed either way.
     */
    fun addDevoList(devos: Array<Devotional>?) {
        if (devos == null) return
        val db = this.writableDatabase
        db.beginTransaction()
        try {
            for (devo in devos) {
                val sjuid = devo.sjuid
                val monthday = devo.monthday
                val title = devo.title
                val content = devo.content
                val refText = devo.referenceText
                val refUrl = devo.referenceUrl
                val canonicalUrl = devo.canonicalUrl
                val url = devo.shortUrl
                // lang is taken from the sjuid's last "-" suffix; "abc12-ko" gives "ko". It stays
                // "" when sjuid is null, and substringAfterLast also returns "" when there is no
                // "-".
                var lang: String = ""

                if (devo.sjuid != null) {
                    lang = devo.sjuid!!.substringAfterLast('-', "")
                }
                // These lookups use the overloads that take db, because the others close the
                // database and would end this open transaction. Rows are matched by sjuid first,
                // then by lang and monthday, and a new row is inserted if neither matches. A null
                // sjuid can't be bound, and matches no row.
                if (sjuid != null && getDevo(sjuid, db).sjuid != null) {
                    // An existing row with this sjuid gets new content and its monthday, while its
                    // favorite flag is left alone, so a refresh keeps the user's favorites.
                    val values = ContentValues()
                    values.put(KEY_LANG, lang)
                    values.put(KEY_MONTHDAY, monthday)
                    values.put(KEY_TITLE, title)
                    values.put(KEY_HTML_CONTENT, content)
                    values.put(KEY_REF_URL_TEXT, refText)
                    values.put(KEY_REF_URL, refUrl)
                    values.put(KEY_CANONICAL_URL, canonicalUrl)
                    values.put(KEY_SHARE_URL, url)
                    // updating row
                    db.updateWithOnConflict(TABLE_DEVOS, values, "$KEY_SJUID=?", arrayOf(sjuid), SQLiteDatabase.CONFLICT_IGNORE)
                } else if (getDevo(lang, monthday, db).monthday != null) {
                    // Reached when no row has this sjuid, or sjuid is null, but a row exists for
                    // the same lang and monthday. The sjuid is attached to that row and its
                    // favorite flag is kept; monthday is not rewritten because it is the match
                    // key.
                    val values = ContentValues()
                    values.put(KEY_LANG, lang)
                    values.put(KEY_SJUID, sjuid)
                    values.put(KEY_TITLE, title)
                    values.put(KEY_HTML_CONTENT, content)
                    values.put(KEY_REF_URL_TEXT, refText)
                    values.put(KEY_REF_URL, refUrl)
                    values.put(KEY_CANONICAL_URL, canonicalUrl)
                    values.put(KEY_SHARE_URL, url)
                    // A null monthday becomes the string "null" here and in the lookup above,
                    // which matches no row unless a monthday is stored as that text.
                    val id = monthday.toString()
                    // updating row of the same language only
                    db.updateWithOnConflict(TABLE_DEVOS, values, "$KEY_MONTHDAY=? AND $KEY_LANG=?", arrayOf(id, lang), SQLiteDatabase.CONFLICT_IGNORE)
                } else {
                    // A brand-new row starts with favorite 0, so getFavoriteDevos only lists it
                    // after setDevoFavorite stores 1.
                    val values = ContentValues()
                    values.put(KEY_LANG, lang)
                    values.put(KEY_SJUID, sjuid)
                    values.put(KEY_MONTHDAY, monthday)
                    values.put(KEY_TITLE, title)
                    values.put(KEY_HTML_CONTENT, content)
                    values.put(KEY_REF_URL_TEXT, refText)
                    values.put(KEY_REF_URL, refUrl)
                    values.put(KEY_CANONICAL_URL, canonicalUrl)
                    values.put(KEY_SHARE_URL, url)
                    values.put(KEY_FAVORITE, 0)
                    // Inserting Row
                    db.insertWithOnConflict(TABLE_DEVOS, null, values, SQLiteDatabase.CONFLICT_ABORT)
                }
            }
            // Only reached after every devotional is written. Without this call, endTransaction
            // rolls back the whole batch.
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Crashlytics.logException(e)
            throw e
        } finally {
            // endTransaction must come before close, which shuts the helper's shared database;
            // later calls reopen it.
            db.endTransaction()
            db.close()
        }
    }

    /**
     * Writes the given value into every row with this sjuid. getFavoriteDevos lists only rows
     * whose favorite equals 1, so any other value reads as "not a favorite".
     */
    fun setDevoFavorite(sjuid: String?, favorite: Int) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_FAVORITE, favorite)

        // updating row
        db.update(TABLE_DEVOS, values, "$KEY_SJUID = ?", arrayOf(sjuid))
        db.close()
    }

    /**
     * Returns 0 when the query yields no row or reading it throws, so the result is never null
     * despite the Int? type.
     */
    fun getDevoCount(lang : String?, excludeNullRefURLs : Boolean = false): Int? {
        val db = this.readableDatabase
        var count = 0

        // With excludeNullRefURLs true, the SQL becomes "... WHERE (lang = ?) AND ref_url IS NOT
        // NULL", which counts only rows that have a reference URL.
        val noRefFilter = if (excludeNullRefURLs) "AND ref_url IS NOT NULL" else ""

        val cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_DEVOS + " WHERE (" + KEY_LANG + " = ?) " + noRefFilter, arrayOf(lang))
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        } finally {
            cursor.close()
            db.close()
        }

        return count
    }

    /**
     * Returns the first row with this sjuid, using LIMIT 1. The projection order must match the
     * argument order of the Devotional constructor: sjuid, monthday, title, html_content,
     * ref_url_text, ref_url, canonical_url, favorite. lang and share_url are not read. The cursor
     * is closed, but db is left open for the caller.
     */
    fun getDevo(sjuid: String?, db: SQLiteDatabase): Devotional {
        var d = Devotional()
        val cursor = db.query(TABLE_DEVOS,
                arrayOf(KEY_SJUID, KEY_MONTHDAY, KEY_TITLE, KEY_HTML_CONTENT, KEY_REF_URL_TEXT, KEY_REF_URL, KEY_CANONICAL_URL, KEY_FAVORITE),
                "$KEY_SJUID=?", arrayOf(sjuid),
                null, null, null, "1")
        if (cursorIsValid(cursor)) {
            cursor.moveToFirst()
            d = Devotional(cursor.getString(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getInt(7))
        }
        cursor.close()
        return d
    }

    /**
     * Same query and mapping as the db overload, but it opens the helper's readable database and
     * closes it before returning.
     */
    fun getDevo(sjuid: String?): Devotional {
        val db = this.readableDatabase
        var d = Devotional()
        val cursor = db.query(TABLE_DEVOS,
                arrayOf(KEY_SJUID, KEY_MONTHDAY, KEY_TITLE, KEY_HTML_CONTENT, KEY_REF_URL_TEXT, KEY_REF_URL, KEY_CANONICAL_URL, KEY_FAVORITE),
                "$KEY_SJUID=?", arrayOf(sjuid),
                null, null, null, "1")
        if (cursorIsValid(cursor)) {
            cursor.moveToFirst()
            d = Devotional(cursor.getString(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getInt(7))
        }
        cursor.close()
        db.close()
        return d
    }


    /**
     * Matches on both monthday and lang, so entries for the same day in different languages stay
     * apart. An empty lang matches only rows stored with lang "", such as those addDevoList wrote
     * for a null sjuid.
     */
    fun getDevo(lang: String, monthday: Int?, db: SQLiteDatabase): Devotional {
        var d = Devotional()
        val cursor = db.query(TABLE_DEVOS,
                arrayOf(KEY_SJUID, KEY_MONTHDAY, KEY_TITLE, KEY_HTML_CONTENT, KEY_REF_URL_TEXT, KEY_REF_URL, KEY_CANONICAL_URL, KEY_FAVORITE),
                KEY_MONTHDAY + " = ? AND " + KEY_LANG + " = ?",
                arrayOf(monthday.toString(), lang),
                null, null, null, "1")
        if (cursorIsValid(cursor)) {
            cursor.moveToFirst()
            d = Devotional(cursor.getString(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getInt(7))
        }
        cursor.close()
        return d
    }

    /**
     * Same lookup as the db overload, but it opens and closes its own database.
     */
    fun getDevo(lang: String, monthday: Int?): Devotional {
        val db = this.readableDatabase
        var d = Devotional()
        val cursor = db.query(TABLE_DEVOS,
                arrayOf(KEY_SJUID, KEY_MONTHDAY, KEY_TITLE, KEY_HTML_CONTENT, KEY_REF_URL_TEXT, KEY_REF_URL, KEY_CANONICAL_URL, KEY_FAVORITE),
                KEY_MONTHDAY + " = ? AND " + KEY_LANG + " = ?",
                arrayOf(monthday.toString(), lang),
                null, null, null, "1")
        if (cursorIsValid(cursor)) {
            cursor.moveToFirst()
            d = Devotional(cursor.getString(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getInt(7))
        }
        cursor.close()
        db.close()
        return d
    }

    /**
     * The query fetches only the sjuids of favorite rows; each full row is then loaded by
     * getDevo(sjuid), one query per favorite. The string "1" still matches the integer 1 in
     * favorite because SQLite applies the column's INTEGER affinity to the compared value.
     */
    fun getFavoriteDevos(lang: String): List<Devotional> {
        val db = this.readableDatabase
        val cursor = db.query(TABLE_DEVOS,
                arrayOf(KEY_SJUID),
                KEY_FAVORITE + " = ? AND " + KEY_LANG + " = ?",
                arrayOf("1", lang),
                null, null, null, null)
        val favorites = addCursorResultsToDevoList(cursor)
        cursor.close()
        db.close()
        return favorites
    }

    /**
     * An empty cursor gives an empty list. Otherwise the first row is read, then each following
     * row, and the list is sorted using Devotional's own ordering. Two rows sharing a sjuid both
     * resolve to the same first matching row.
     */
    private fun addCursorResultsToDevoList(cursor: Cursor): List<Devotional> {
        val list = ArrayList<Devotional>()
        if (cursorIsValid(cursor)) {
            cursor.moveToFirst()
            list.add(getDevo(cursor.getString(0)))
            while (cursor.moveToNext()) {
                list.add(getDevo(cursor.getString(0)))
            }
            Collections.sort(list)
        }
        return list
    }

    /**
     * True only for a non-null cursor with at least one row. Callers rely on this before calling
     * moveToFirst and reading columns.
     */
    fun cursorIsValid(cursor: Cursor?): Boolean {
        return cursor != null && cursor.count > 0
    }

    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files. Any new
         * schema step has to be added there and reflected in onCreate.
         */
        val DATABASE_VERSION = 6
        /**
         * File name passed to SQLiteOpenHelper; changing it opens a fresh, empty database instead
         * of the existing one.
         */
        val DATABASE_NAME = "devotionals"
        /**
         * Public so code outside this class can name the table.
         */
        val TABLE_DEVOS = "devos"

        // Devos table column names
        private val KEY_ID = "id"
        private val KEY_LANG = "lang"
        private val KEY_SJUID = "sjuid"
        /**
         * Used only by the upgrade steps; the current schema from onCreate has no dayofyear
         * column.
         */
        private val KEY_DAYOFYEAR = "dayofyear"
        /**
         * Used both as a lookup key with lang and as the key that mapFavorites matches against
         * during the upgrade.
         */
        private val KEY_MONTHDAY = "monthday"
        private val KEY_TITLE = "title"
        private val KEY_HTML_CONTENT = "html_content"
        private val KEY_REF_URL_TEXT = "ref_url_text"
        private val KEY_REF_URL = "ref_url"
        private val KEY_CANONICAL_URL = "canonical_url"
        private val KEY_SHARE_URL = "share_url"
        /**
         * Holds the flag set by setDevoFavorite; new rows from addDevoList start at 0, and
         * getFavoriteDevos selects rows where it is 1.
         */
        private val KEY_FAVORITE = "favorite"
    }

}
