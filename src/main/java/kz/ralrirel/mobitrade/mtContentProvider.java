/*
 * Exposes an SQLite database through Android's ContentProvider interface. A static UriMatcher
 * turns each content URI under the authority below into a numeric code, and getType, delete,
 * insert, query and update each switch on that code to pick a table or a hand-written SQL
 * statement. Collection URIs such as territory get odd codes, and single-row URIs such as
 * territory/5 get the next even code; in the item branches the numeric last segment is pasted into
 * a WHERE clause. The inner DBHelper builds the tables of mobiDB on first creation and applies
 * ALTER steps when the stored version is below DATABASE_VERSION. onCreate must run before delete,
 * insert, query or update, since each of them reads the dbHelper it sets and stores the opened
 * database in the shared db field.
 */
package kz.ralrirel.mobitrade;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Several URI paths lead to tables with other names: documents uses vizits, doccontents uses
 * zakaz, spiskons uses spcons, promoakcii uses akcii, sklad uses stores, plan uses plans,
 * kontragent uses retails, stocks uses ostatki and geo uses geoinfo. Renaming a table therefore
 * has to be repeated in the switch of every method that serves it, and retails is reached through
 * both kontragent and retails.
 */
public class mtContentProvider extends ContentProvider {
    final String LOG_TAG = "mtLog";
    /**
     * File name handed to SQLiteOpenHelper, which keeps the database under this name in the app's
     * default database directory; changing it starts a new, empty database rather than renaming
     * the old one.
     */
    final String DATABASE_NAME = "mobiDB";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. A lower stored version
     * triggers onUpgrade with both numbers, so raising this to 121 needs a matching i == 121
     * branch there; without one, the new number is recorded but the schema does not change.
     */
    final int DATABASE_VERSION = 120;

    /**
     * UriMatcher matches only URIs whose authority equals this string exactly, and insert builds
     * the URIs it returns from it. It therefore has to match the authority the provider is
     * declared with, or no incoming URI will match.
     */
    static final String AUTHORITY = "com.provider.mobitrade";

    /**
     * Match codes for collection URIs run over the odd numbers 1, 3, 5 up to 87, and the item code
     * of the same path is always the next even number. Each value has to be distinct, because the
     * switch statements use them as case labels and two equal constants would stop those switches
     * compiling.
     */
    static final int territory01 = 1;
    static final int documents02 = 3;
    static final int doccontents03 = 5;
    static final int retail04 = 7;
    static final int nomgroup05 = 9;
    static final int nomenclature06 = 11;
    static final int specprice07 = 13;
    static final int pricelist08 = 15;
    static final int worktable09 = 17;
    static final int spiskons10 = 19;
    static final int promoakcii11 = 21;
    static final int price12 = 23;
    static final int sklad13 = 25;
    static final int plan14 = 27;
    static final int debts15 = 29;
    static final int kontragent16 = 31;
    static final int confirm17 = 33;
    static final int ostatki18 = 35;
    static final int chretails19 = 37;
    static final int chnomenclature20 = 39;
    static final int chnomparent21 = 41;
    static final int notakcpr22 = 43;
    static final int plans23 = 45;
    static final int rawquery24 = 47;
    static final int retailmar25 = 49;
    static final int specdate26 = 51;
    static final int stocks27 = 53;
    static final int reserv28 = 55;
    static final int pko29 = 57;
    static final int saledocs30 = 59;
    static final int geo31= 61;
    static final int reptask32 = 63;
    static final int users33 = 65;
    static final int kassy34 = 67;
    static final int log35 = 69;
    static final int imess36 = 71;
    static final int retails37 = 73;
    static final int system38 = 75;
    static final int vcln39 = 77;
    static final int akciigoods40 = 79;
    static final int targets41 = 81;
    static final int storedocs42 = 83;
    static final int storedocsdata43 = 85;
    static final int series44 = 87;

    /**
     * Item codes, registered with path/# patterns; each is its collection code plus one, e.g.
     * series44 = 87 and series44_ID = 88, so match results pair up by adjacent value.
     */
    static final int territory01_ID = 2;
    static final int documents02_ID = 4;
    static final int doccontents03_ID = 6;
    static final int retail04_ID = 8;
    static final int nomgroup05_ID = 10;
    static final int nomenclature06_ID = 12;
    static final int specprice07_ID = 14;
    static final int pricelist08_ID = 16;
    static final int worktable09_ID = 18;
    static final int spiskons10_ID = 20;
    static final int promoakcii11_ID = 22;
    static final int price12_ID = 24;
    static final int sklad13_ID= 26;
    static final int plan14_ID= 28;
    static final int debts15_ID= 30;
    static final int kontragent16_ID= 32;
    static final int confirm17_ID= 34;
    static final int ostatki18_ID= 36;
    static final int chretails19_ID= 38;
    static final int chnomenclature20_ID = 40;
    static final int chnomparent21_ID = 42;
    static final int notakcpr22_ID = 44;
    static final int plans23_ID = 46;
    static final int rawquery24_ID = 48;
    static final int retailmar25_ID = 50;
    static final int specdate26_ID = 52;
    static final int stocks27_ID = 54;
    static final int reserv28_ID = 56;
    static final int pko29_ID= 58;
    static final int saledocs30_ID= 60;
    static final int geo31_ID= 62;
    static final int reptask32_ID = 64;
    static final int users33_ID = 66;
    static final int kassy34_ID = 68;
    static final int log35_ID = 70;
    static final int imess36_ID = 72;
    static final int retails37_ID = 74;
    static final int system38_ID = 76;
    static final int vcln39_ID = 78;
    static final int akciigoods40_ID = 80;
    static final int targets41_ID = 82;
    static final int storedocs42_ID = 84;
    static final int storedocsdata43_ID = 86;
    static final int series44_ID = 88;

    /**
     * Public URIs for callers. Up to CONTENT_URI36 the numeric suffix follows the match-code
     * suffix. CONTENT_URI37 to CONTENT_URI40 point at system, vcln, storedocs and storedocsdata,
     * whose codes are system38, vcln39, storedocs42 and storedocsdata43. Paths such as retails,
     * akciigoods, targets and series have match codes but no constant in this list, so a caller
     * has to build those URIs from AUTHORITY and the path.
     */
    public static final Uri CONTENT_URI1 = Uri.parse("content://" + AUTHORITY + "/territory");
    public static final Uri CONTENT_URI2 = Uri.parse("content://" + AUTHORITY + "/documents");
    public static final Uri CONTENT_URI3 = Uri.parse("content://" + AUTHORITY + "/doccontents");
    public static final Uri CONTENT_URI4 = Uri.parse("content://" + AUTHORITY + "/retail");
    public static final Uri CONTENT_URI5 = Uri.parse("content://" + AUTHORITY + "/nomgroup");
    public static final Uri CONTENT_URI6 = Uri.parse("content://" + AUTHORITY + "/nomenclature");
    public static final Uri CONTENT_URI7 = Uri.parse("content://" + AUTHORITY + "/specprice");
    public static final Uri CONTENT_URI8 = Uri.parse("content://" + AUTHORITY + "/pricelist");
    public static final Uri CONTENT_URI9 = Uri.parse("content://" + AUTHORITY + "/worktable");
    public static final Uri CONTENT_URI10 = Uri.parse("content://" + AUTHORITY + "/spiskons");
    public static final Uri CONTENT_URI11 = Uri.parse("content://" + AUTHORITY + "/promoakcii");
    public static final Uri CONTENT_URI12 = Uri.parse("content://" + AUTHORITY + "/price");
    public static final Uri CONTENT_URI13 = Uri.parse("content://" + AUTHORITY + "/sklad");
    public static final Uri CONTENT_URI14 = Uri.parse("content://" + AUTHORITY + "/plan");
    public static final Uri CONTENT_URI15 = Uri.parse("content://" + AUTHORITY + "/debts");
    public static final Uri CONTENT_URI16 = Uri.parse("content://" + AUTHORITY + "/kontragent");
    public static final Uri CONTENT_URI17 = Uri.parse("content://" + AUTHORITY + "/confirm");
    public static final Uri CONTENT_URI18 = Uri.parse("content://" + AUTHORITY + "/ostatki");
    public static final Uri CONTENT_URI19 = Uri.parse("content://" + AUTHORITY + "/chretails");
    public static final Uri CONTENT_URI20 = Uri.parse("content://" + AUTHORITY + "/chnomenclature");
    public static final Uri CONTENT_URI21 = Uri.parse("content://" + AUTHORITY + "/chnomparent");
    public static final Uri CONTENT_URI22 = Uri.parse("content://" + AUTHORITY + "/notakcpr");
    public static final Uri CONTENT_URI23 = Uri.parse("content://" + AUTHORITY + "/plans");
    public static final Uri CONTENT_URI24 = Uri.parse("content://" + AUTHORITY + "/rawquery");
    public static final Uri CONTENT_URI25 = Uri.parse("content://" + AUTHORITY + "/retailmar");
    public static final Uri CONTENT_URI26 = Uri.parse("content://" + AUTHORITY + "/specdate");
    public static final Uri CONTENT_URI27 = Uri.parse("content://" + AUTHORITY + "/stocks");
    public static final Uri CONTENT_URI28 = Uri.parse("content://" + AUTHORITY + "/reserv");
    public static final Uri CONTENT_URI29 = Uri.parse("content://" + AUTHORITY + "/pko");
    public static final Uri CONTENT_URI30 = Uri.parse("content://" + AUTHORITY + "/saledocs");
    public static final Uri CONTENT_URI31 = Uri.parse("content://" + AUTHORITY + "/geo");
    public static final Uri CONTENT_URI32 = Uri.parse("content://" + AUTHORITY + "/reptask");
    public static final Uri CONTENT_URI33 = Uri.parse("content://" + AUTHORITY + "/users");
    public static final Uri CONTENT_URI34 = Uri.parse("content://" + AUTHORITY + "/kassy");
    public static final Uri CONTENT_URI35 = Uri.parse("content://" + AUTHORITY + "/log");
    public static final Uri CONTENT_URI36 = Uri.parse("content://" + AUTHORITY + "/imess");
    public static final Uri CONTENT_URI37 = Uri.parse("content://" + AUTHORITY + "/system");
    public static final Uri CONTENT_URI38 = Uri.parse("content://" + AUTHORITY + "/vcln");
    public static final Uri CONTENT_URI39 = Uri.parse("content://" + AUTHORITY + "/storedocs");
    public static final Uri CONTENT_URI40 = Uri.parse("content://" + AUTHORITY + "/storedocsdata");

    /**
     * MIME types returned by getType for collection URIs; the vnd.android.cursor.dir prefix is
     * Android's convention for a cursor that may hold many rows, and the part after the slash
     * repeats the path name.
     */
    static final String CONTENT_TYPE1 = "vnd.android.cursor.dir/territory";
    static final String CONTENT_TYPE2 = "vnd.android.cursor.dir/documents";
    static final String CONTENT_TYPE3 = "vnd.android.cursor.dir/doccontents";
    static final String CONTENT_TYPE4 = "vnd.android.cursor.dir/retail";
    static final String CONTENT_TYPE5 = "vnd.android.cursor.dir/nomgroup";
    static final String CONTENT_TYPE6 = "vnd.android.cursor.dir/nomenclature";
    static final String CONTENT_TYPE7 = "vnd.android.cursor.dir/specprice";
    static final String CONTENT_TYPE8 = "vnd.android.cursor.dir/pricelist";
    static final String CONTENT_TYPE9 = "vnd.android.cursor.dir/worktable";
    static final String CONTENT_TYPE10 = "vnd.android.cursor.dir/spiskons";
    static final String CONTENT_TYPE11 = "vnd.android.cursor.dir/promoakcii";
    static final String CONTENT_TYPE12 = "vnd.android.cursor.dir/price";
    static final String CONTENT_TYPE13 = "vnd.android.cursor.dir/sklad";
    static final String CONTENT_TYPE14 = "vnd.android.cursor.dir/plan";
    static final String CONTENT_TYPE15 = "vnd.android.cursor.dir/debts";
    static final String CONTENT_TYPE16 = "vnd.android.cursor.dir/kontragent";
    static final String CONTENT_TYPE17 = "vnd.android.cursor.dir/confirm";
    static final String CONTENT_TYPE18 = "vnd.android.cursor.dir/ostatki";
    static final String CONTENT_TYPE19 = "vnd.android.cursor.dir/chretails";
    static final String CONTENT_TYPE20 = "vnd.android.cursor.dir/chnomenclature";
    static final String CONTENT_TYPE21 = "vnd.android.cursor.dir/chnomparent";
    static final String CONTENT_TYPE22 = "vnd.android.cursor.dir/notakcpr";
    static final String CONTENT_TYPE23 = "vnd.android.cursor.dir/plans";
    static final String CONTENT_TYPE24 = "vnd.android.cursor.dir/rawquery";
    static final String CONTENT_TYPE25 = "vnd.android.cursor.dir/retailmar";
    static final String CONTENT_TYPE26 = "vnd.android.cursor.dir/specdate";
    static final String CONTENT_TYPE27 = "vnd.android.cursor.dir/stocks";
    static final String CONTENT_TYPE28 = "vnd.android.cursor.dir/reserv";
    static final String CONTENT_TYPE29 = "vnd.android.cursor.dir/pko";
    static final String CONTENT_TYPE30 = "vnd.android.cursor.dir/saledocs";
    static final String CONTENT_TYPE31 = "vnd.android.cursor.dir/geo";
    static final String CONTENT_TYPE32 = "vnd.android.cursor.dir/reptask";
    static final String CONTENT_TYPE33 = "vnd.android.cursor.dir/users";
    static final String CONTENT_TYPE34 = "vnd.android.cursor.dir/kassy";
    static final String CONTENT_TYPE35 = "vnd.android.cursor.dir/log";
    static final String CONTENT_TYPE36 = "vnd.android.cursor.dir/imess";
    static final String CONTENT_TYPE37 = "vnd.android.cursor.dir/retails";
    static final String CONTENT_TYPE38 = "vnd.android.cursor.dir/system";
    static final String CONTENT_TYPE39 = "vnd.android.cursor.dir/vcln";
    static final String CONTENT_TYPE40 = "vnd.android.cursor.dir/akciigoods";
    static final String CONTENT_TYPE41 = "vnd.android.cursor.dir/targets";
    static final String CONTENT_TYPE42 = "vnd.android.cursor.dir/storedocs";
    static final String CONTENT_TYPE43 = "vnd.android.cursor.dir/storedocsdata";
    static final String CONTENT_TYPE44 = "vnd.android.cursor.dir/series";

    /**
     * MIME types returned by getType for path/# URIs; vnd.android.cursor.item is Android's
     * convention for a cursor holding a single row.
     */
    static final String CONTENT_ITEM_TYPE1 = "vnd.android.cursor.item/territory";
    static final String CONTENT_ITEM_TYPE2 = "vnd.android.cursor.item/documents";
    static final String CONTENT_ITEM_TYPE3 = "vnd.android.cursor.item/doccontents";
    static final String CONTENT_ITEM_TYPE4 = "vnd.android.cursor.item/retail";
    static final String CONTENT_ITEM_TYPE5 = "vnd.android.cursor.item/nomgroup";
    static final String CONTENT_ITEM_TYPE6 = "vnd.android.cursor.item/nomenclature";
    static final String CONTENT_ITEM_TYPE7 = "vnd.android.cursor.item/specprice";
    static final String CONTENT_ITEM_TYPE8 = "vnd.android.cursor.item/pricelist";
    static final String CONTENT_ITEM_TYPE9 = "vnd.android.cursor.item/worktable";
    static final String CONTENT_ITEM_TYPE10 = "vnd.android.cursor.item/spiskons";
    static final String CONTENT_ITEM_TYPE11 = "vnd.android.cursor.item/promoakcii";
    static final String CONTENT_ITEM_TYPE12 = "vnd.android.cursor.item/price";
    static final String CONTENT_ITEM_TYPE13 = "vnd.android.cursor.item/sklad";
    static final String CONTENT_ITEM_TYPE14 = "vnd.android.cursor.item/plan";
    static final String CONTENT_ITEM_TYPE15 = "vnd.android.cursor.item/debts";
    static final String CONTENT_ITEM_TYPE16 = "vnd.android.cursor.item/kontragent";
    static final String CONTENT_ITEM_TYPE17 = "vnd.android.cursor.item/confirm";
    static final String CONTENT_ITEM_TYPE18 = "vnd.android.cursor.item/ostatki";
    static final String CONTENT_ITEM_TYPE19 = "vnd.android.cursor.item/chretails";
    static final String CONTENT_ITEM_TYPE20 = "vnd.android.cursor.item/chnomenclature";
    static final String CONTENT_ITEM_TYPE21 = "vnd.android.cursor.item/chnomparent";
    static final String CONTENT_ITEM_TYPE22 = "vnd.android.cursor.item/notakcpr";
    static final String CONTENT_ITEM_TYPE23 = "vnd.android.cursor.item/plans";
    static final String CONTENT_ITEM_TYPE24 = "vnd.android.cursor.item/rawquery";
    static final String CONTENT_ITEM_TYPE25 = "vnd.android.cursor.item/retailmar";
    static final String CONTENT_ITEM_TYPE26 = "vnd.android.cursor.item/specdate";
    static final String CONTENT_ITEM_TYPE27 = "vnd.android.cursor.item/stocks";
    static final String CONTENT_ITEM_TYPE28 = "vnd.android.cursor.item/reserv";
    static final String CONTENT_ITEM_TYPE29 = "vnd.android.cursor.item/pko";
    static final String CONTENT_ITEM_TYPE30 = "vnd.android.cursor.item/saledocs";
    static final String CONTENT_ITEM_TYPE31 = "vnd.android.cursor.item/geo";
    static final String CONTENT_ITEM_TYPE32 = "vnd.android.cursor.item/reptask";
    static final String CONTENT_ITEM_TYPE33 = "vnd.android.cursor.item/users";
    static final String CONTENT_ITEM_TYPE34 = "vnd.android.cursor.item/kassy";
    static final String CONTENT_ITEM_TYPE35 = "vnd.android.cursor.item/log";
    static final String CONTENT_ITEM_TYPE36 = "vnd.android.cursor.item/imess";
    static final String CONTENT_ITEM_TYPE37 = "vnd.android.cursor.item/retails";
    static final String CONTENT_ITEM_TYPE38 = "vnd.android.cursor.item/system";
    static final String CONTENT_ITEM_TYPE39 = "vnd.android.cursor.item/vcln";
    static final String CONTENT_ITEM_TYPE40 = "vnd.android.cursor.item/akciigoods";
    static final String CONTENT_ITEM_TYPE41 = "vnd.android.cursor.item/targets";
    static final String CONTENT_ITEM_TYPE42 = "vnd.android.cursor.item/storedocs";
    static final String CONTENT_ITEM_TYPE43 = "vnd.android.cursor.item/storedocsdata";
    static final String CONTENT_ITEM_TYPE44 = "vnd.android.cursor.item/series";

    /**
     * Shared by every instance and filled once in the static block. Adding a path means an addURI
     * pair here, new code and type constants above, and a case in each method that should serve
     * it.
     */
    private static final UriMatcher uriMatcher;
    static {
        // NO_MATCH is the code for the bare authority. For any path not added below, match returns
        // -1, which falls into each switch's default branch: null from getType, and
        // IllegalArgumentException elsewhere.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "territory", territory01);
        // The # wildcard accepts only digits, so territory/12 matches territory01_ID and
        // territory/abc matches nothing. Because of this, the last segment that the item branches
        // paste into SQL is always a run of digits.
        uriMatcher.addURI(AUTHORITY, "territory/#", territory01_ID);
        uriMatcher.addURI(AUTHORITY, "documents", documents02);
        uriMatcher.addURI(AUTHORITY, "documents/#", documents02_ID);
        uriMatcher.addURI(AUTHORITY, "doccontents", doccontents03);
        uriMatcher.addURI(AUTHORITY, "doccontents/#", doccontents03_ID);
        uriMatcher.addURI(AUTHORITY, "retail", retail04);
        uriMatcher.addURI(AUTHORITY, "retail/#", retail04_ID);
        uriMatcher.addURI(AUTHORITY, "nomgroup", nomgroup05);
        uriMatcher.addURI(AUTHORITY, "nomgroup/#", nomgroup05_ID);
        uriMatcher.addURI(AUTHORITY, "nomenclature", nomenclature06);
        uriMatcher.addURI(AUTHORITY, "nomenclature/#", nomenclature06_ID);
        uriMatcher.addURI(AUTHORITY, "specprice", specprice07);
        uriMatcher.addURI(AUTHORITY, "specprice/#", specprice07_ID);
        uriMatcher.addURI(AUTHORITY, "pricelist", pricelist08);
        uriMatcher.addURI(AUTHORITY, "pricelist/#", pricelist08_ID);
        uriMatcher.addURI(AUTHORITY, "worktable", worktable09);
        uriMatcher.addURI(AUTHORITY, "worktable/#", worktable09_ID);
        uriMatcher.addURI(AUTHORITY, "spiskons", spiskons10);
        uriMatcher.addURI(AUTHORITY, "spiskons/#", spiskons10_ID);
        uriMatcher.addURI(AUTHORITY, "promoakcii", promoakcii11);
        uriMatcher.addURI(AUTHORITY, "promoakcii/#", promoakcii11_ID);
        uriMatcher.addURI(AUTHORITY, "price", price12);
        uriMatcher.addURI(AUTHORITY, "price/#", price12_ID);
        uriMatcher.addURI(AUTHORITY, "sklad", sklad13);
        uriMatcher.addURI(AUTHORITY, "sklad/#", sklad13_ID);
        uriMatcher.addURI(AUTHORITY, "plan", plan14);
        uriMatcher.addURI(AUTHORITY, "plan/#", plan14_ID);
        uriMatcher.addURI(AUTHORITY, "debts", debts15);
        uriMatcher.addURI(AUTHORITY, "debts/#", debts15_ID);
        uriMatcher.addURI(AUTHORITY, "kontragent", kontragent16);
        uriMatcher.addURI(AUTHORITY, "kontragent/#", kontragent16_ID);
        uriMatcher.addURI(AUTHORITY, "confirm", confirm17);
        uriMatcher.addURI(AUTHORITY, "confirm/#", confirm17_ID);
        uriMatcher.addURI(AUTHORITY, "ostatki", ostatki18);
        uriMatcher.addURI(AUTHORITY, "ostatki/#", ostatki18_ID);
        uriMatcher.addURI(AUTHORITY, "chretails", chretails19);
        uriMatcher.addURI(AUTHORITY, "chretails/#", chretails19_ID);
        uriMatcher.addURI(AUTHORITY, "chnomenclature", chnomenclature20);
        uriMatcher.addURI(AUTHORITY, "chnomenclature/#", chnomenclature20_ID);
        uriMatcher.addURI(AUTHORITY, "chnomparent", chnomparent21);
        uriMatcher.addURI(AUTHORITY, "chnomparent/#", chnomparent21_ID);
        uriMatcher.addURI(AUTHORITY, "notakcpr", notakcpr22);
        uriMatcher.addURI(AUTHORITY, "notakcpr/#", notakcpr22_ID);
        uriMatcher.addURI(AUTHORITY, "plans", plans23);
        uriMatcher.addURI(AUTHORITY, "plans/#", plans23_ID);
        // rawquery/# is registered and typed by getType, but query has a case only for the
        // collection code, so rawquery/5 reaches query's default branch and throws.
        uriMatcher.addURI(AUTHORITY, "rawquery", rawquery24);
        uriMatcher.addURI(AUTHORITY, "rawquery/#", rawquery24_ID);
        uriMatcher.addURI(AUTHORITY, "retailmar", retailmar25);
        uriMatcher.addURI(AUTHORITY, "retailmar/#", retailmar25_ID);
        uriMatcher.addURI(AUTHORITY, "specdate", specdate26);
        uriMatcher.addURI(AUTHORITY, "specdate/#", specdate26_ID);
        uriMatcher.addURI(AUTHORITY, "stocks", stocks27);
        uriMatcher.addURI(AUTHORITY, "stocks/#", stocks27_ID);
        uriMatcher.addURI(AUTHORITY, "reserv", reserv28);
        uriMatcher.addURI(AUTHORITY, "reserv/#", reserv28_ID);
        uriMatcher.addURI(AUTHORITY, "pko", pko29);
        uriMatcher.addURI(AUTHORITY, "pko/#", pko29_ID);
        uriMatcher.addURI(AUTHORITY, "saledocs", saledocs30);
        uriMatcher.addURI(AUTHORITY, "saledocs/#", saledocs30_ID);
        uriMatcher.addURI(AUTHORITY, "geo", geo31);
        uriMatcher.addURI(AUTHORITY, "geo/#", geo31_ID);
        uriMatcher.addURI(AUTHORITY, "reptask", reptask32);
        uriMatcher.addURI(AUTHORITY, "reptask/#", reptask32_ID);
        uriMatcher.addURI(AUTHORITY, "users", users33);
        uriMatcher.addURI(AUTHORITY, "users/#", users33_ID);
        uriMatcher.addURI(AUTHORITY, "kassy", kassy34);
        uriMatcher.addURI(AUTHORITY, "kassy/#", kassy34_ID);
        uriMatcher.addURI(AUTHORITY, "log", log35);
        uriMatcher.addURI(AUTHORITY, "log/#", log35_ID);
        uriMatcher.addURI(AUTHORITY, "imess", imess36);
        uriMatcher.addURI(AUTHORITY, "imess/#", imess36_ID);
        uriMatcher.addURI(AUTHORITY, "retails", retails37);
        uriMatcher.addURI(AUTHORITY, "retails/#", retails37_ID);
        uriMatcher.addURI(AUTHORITY, "system", system38);
        uriMatcher.addURI(AUTHORITY, "system/#", system38_ID);
        uriMatcher.addURI(AUTHORITY, "vcln", vcln39);
        uriMatcher.addURI(AUTHORITY, "vcln/#", vcln39_ID);
        uriMatcher.addURI(AUTHORITY, "akciigoods", akciigoods40);
        uriMatcher.addURI(AUTHORITY, "akciigoods/#", akciigoods40_ID);
        uriMatcher.addURI(AUTHORITY, "targets", targets41);
        uriMatcher.addURI(AUTHORITY, "targets/#", targets41_ID);
        uriMatcher.addURI(AUTHORITY, "storedocs", storedocs42);
        uriMatcher.addURI(AUTHORITY, "storedocs/#", storedocs42_ID);
        uriMatcher.addURI(AUTHORITY, "storedocsdata", storedocsdata43);
        uriMatcher.addURI(AUTHORITY, "storedocsdata/#", storedocsdata43_ID);
        uriMatcher.addURI(AUTHORITY, "series", series44);
        uriMatcher.addURI(AUTHORITY, "series/#", series44_ID);
    }

    /**
     * Database handle opened by the most recent delete, insert, query or update. Each of those
     * reassigns it before use, so no method depends on an earlier call having set it.
     */
    SQLiteDatabase db;
    /**
     * Created once in onCreate and kept for the provider's lifetime; the helper keeps the open
     * connection itself, so repeated get calls do not reopen the file.
     */
    DBHelper dbHelper;

    /**
     * Maps the matched code to a MIME string without touching the database: territory gives
     * CONTENT_TYPE1 and territory/3 gives CONTENT_ITEM_TYPE1. Every registered code has a case
     * here, including paths that delete, insert or update reject, so a known type does not mean
     * the other operations are supported.
     */
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case territory01:
                return CONTENT_TYPE1;
            case territory01_ID:
                return CONTENT_ITEM_TYPE1;
            case documents02:
                return CONTENT_TYPE2;
            case documents02_ID:
                return CONTENT_ITEM_TYPE2;
            case doccontents03:
                return CONTENT_TYPE3;
            case doccontents03_ID:
                return CONTENT_ITEM_TYPE3;
            case retail04:
                return CONTENT_TYPE4;
            case retail04_ID:
                return CONTENT_ITEM_TYPE4;
            case nomgroup05:
                return CONTENT_TYPE5;
            case nomgroup05_ID:
                return CONTENT_ITEM_TYPE5;
            case nomenclature06:
                return CONTENT_TYPE6;
            case nomenclature06_ID:
                return CONTENT_ITEM_TYPE6;
            case specprice07:
                return CONTENT_TYPE7;
            case specprice07_ID:
                return CONTENT_ITEM_TYPE7;
            case pricelist08:
                return CONTENT_TYPE8;
            case pricelist08_ID:
                return CONTENT_ITEM_TYPE8;
            case worktable09:
                return CONTENT_TYPE9;
            case worktable09_ID:
                return CONTENT_ITEM_TYPE9;
            case spiskons10:
                return CONTENT_TYPE10;
            case spiskons10_ID:
                return CONTENT_ITEM_TYPE10;
            case promoakcii11:
                return CONTENT_TYPE11;
            case promoakcii11_ID:
                return CONTENT_ITEM_TYPE11;
            case price12:
                return CONTENT_TYPE12;
            case price12_ID:
                return CONTENT_ITEM_TYPE12;
            case sklad13:
                return CONTENT_TYPE13;
            case sklad13_ID:
                return CONTENT_ITEM_TYPE13;
            case plan14:
                return CONTENT_TYPE14;
            case plan14_ID:
                return CONTENT_ITEM_TYPE14;
            case debts15:
                return CONTENT_TYPE15;
            case debts15_ID:
                return CONTENT_ITEM_TYPE15;
            case kontragent16:
                return CONTENT_TYPE16;
            case kontragent16_ID:
                return CONTENT_ITEM_TYPE16;
            case confirm17:
                return CONTENT_TYPE17;
            case confirm17_ID:
                return CONTENT_ITEM_TYPE17;
            case ostatki18:
                return CONTENT_TYPE18;
            case ostatki18_ID:
                return CONTENT_ITEM_TYPE18;
            case chretails19:
                return CONTENT_TYPE19;
            case chretails19_ID:
                return CONTENT_ITEM_TYPE19;
            case chnomenclature20:
                return CONTENT_TYPE20;
            case chnomenclature20_ID:
                return CONTENT_ITEM_TYPE20;
            case chnomparent21:
                return CONTENT_TYPE21;
            case chnomparent21_ID:
                return CONTENT_ITEM_TYPE21;
            case notakcpr22:
                return CONTENT_TYPE22;
            case notakcpr22_ID:
                return CONTENT_ITEM_TYPE22;
            case plans23:
                return CONTENT_TYPE23;
            case plans23_ID:
                return CONTENT_ITEM_TYPE23;
            case rawquery24:
                return CONTENT_TYPE24;
            case rawquery24_ID:
                return CONTENT_ITEM_TYPE24;
            case retailmar25:
                return CONTENT_TYPE25;
            case retailmar25_ID:
                return CONTENT_ITEM_TYPE25;
            case specdate26:
                return CONTENT_TYPE26;
            case specdate26_ID:
                return CONTENT_ITEM_TYPE26;
            case stocks27:
                return CONTENT_TYPE27;
            case stocks27_ID:
                return CONTENT_ITEM_TYPE27;
            case reserv28:
                return CONTENT_TYPE28;
            case reserv28_ID:
                return CONTENT_ITEM_TYPE28;
            case pko29:
                return CONTENT_TYPE29;
            case pko29_ID:
                return CONTENT_ITEM_TYPE29;
            case saledocs30:
                return CONTENT_TYPE30;
            case saledocs30_ID:
                return CONTENT_ITEM_TYPE30;
            case geo31:
                return CONTENT_TYPE31;
            case geo31_ID:
                return CONTENT_ITEM_TYPE31;
            case reptask32:
                return CONTENT_TYPE32;
            case reptask32_ID:
                return CONTENT_ITEM_TYPE32;
            case users33:
                return CONTENT_TYPE33;
            case users33_ID:
                return CONTENT_ITEM_TYPE33;
            case kassy34:
                return CONTENT_TYPE34;
            case kassy34_ID:
                return CONTENT_ITEM_TYPE34;
            case log35:
                return CONTENT_TYPE35;
            case log35_ID:
                return CONTENT_ITEM_TYPE35;
            case imess36:
                return CONTENT_TYPE36;
            case imess36_ID:
                return CONTENT_ITEM_TYPE36;
            case retails37:
                return CONTENT_TYPE37;
            case retails37_ID:
                return CONTENT_ITEM_TYPE37;
            case system38:
                return CONTENT_TYPE38;
            case system38_ID:
                return CONTENT_ITEM_TYPE38;
            case vcln39:
                return CONTENT_TYPE39;
            case vcln39_ID:
                return CONTENT_ITEM_TYPE39;
            case akciigoods40:
                return CONTENT_TYPE40;
            case akciigoods40_ID:
                return CONTENT_ITEM_TYPE40;
            case targets41:
                return CONTENT_TYPE41;
            case targets41_ID:
                return CONTENT_ITEM_TYPE41;
            case storedocs42:
                return CONTENT_TYPE42;
            case storedocs42_ID:
                return CONTENT_ITEM_TYPE42;
            case storedocsdata43:
                return CONTENT_TYPE43;
            case storedocsdata43_ID:
                return CONTENT_ITEM_TYPE43;
            case series44:
                return CONTENT_TYPE44;
            case series44_ID:
                return CONTENT_ITEM_TYPE44;
            // Reached for the root URI and for any unregistered path, e.g. territory/abc or a
            // different authority; callers get null as the type.
            default:
                return null;
        }
    }

    /**
     * Picks the table from the matched code and, for some item codes, narrows the caller's
     * selection to one key; it then returns SQLiteDatabase.delete's row count. For collection URIs
     * the selection and selectionArgs pass through unchanged, so a null or empty selection deletes
     * every row of that table. Not every registered code is accepted: territory/5, retail and
     * kontragent, for instance, throw IllegalArgumentException before the database is opened.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Set only in the item branches, from the numeric last segment that the # pattern
        // guarantees.
        String id;
        String table;
        switch (uriMatcher.match(uri)) {
            // Collection branches like this only choose the table; the caller's selection decides
            // which rows go.
            case territory01:
                table = "territory";
                break;
            // documents/# maps to table vizits keyed on _id, while the documents collection itself
            // has no case here. With selection status = 1 on documents/5 the clause becomes status
            // = 1 AND _id = 5; with no selection it is just _id = 5.
            case documents02_ID:
                id = uri.getLastPathSegment();
                table = "vizits";
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = " + id;
                } else {
                    selection = selection + " AND _id = " + id;
                }
                break;
            case doccontents03:
                table = "zakaz";
                break;
            // doccontents/# is keyed on zakazcode, not _id. documents/5 deletes the single vizits
            // row with _id 5, while doccontents/5 deletes every zakaz row whose zakazcode is 5,
            // however many there are.
            case doccontents03_ID:
                id = uri.getLastPathSegment();
                table = "zakaz";
                if (TextUtils.isEmpty(selection)) {
                    selection = "zakazcode = " + id;
                } else {
                    selection = selection + " AND zakazcode = " + id;
                }
                break;
            case nomgroup05:
                table = "nomgroup";
                break;
            case nomenclature06:
                table = "nomenclature";
                break;
            case specprice07:
                table = "specprice";
                break;
            case pricelist08:
                table = "pricelist";
                break;
            case spiskons10:
                table = "spcons";
                break;
            case promoakcii11:
                table = "akcii";
                break;
            case price12:
                table = "price";
                break;
            case sklad13:
                table = "stores";
                break;
            case plan14:
                table = "plans";
                break;
            case debts15:
                table = "debts";
                break;
            case confirm17:
                table = "confirm";
                break;
            // The ostatki and stocks paths both address table ostatki, here and in insert, so a
            // delete through either path removes the same rows.
            case ostatki18:
                table = "ostatki";
                break;
            case stocks27:
                table = "ostatki";
                break;
            case reserv28:
                table = "reserv";
                break;
            // reserv/# is keyed on zakazcode like doccontents/#. A single call clears all reserv
            // rows of one zakazcode, e.g. reserv/12 removes every reservation with zakazcode 12.
            case reserv28_ID:
                id = uri.getLastPathSegment();
                table = "reserv";
                if (TextUtils.isEmpty(selection)) {
                    selection = "zakazcode = " + id;
                } else {
                    selection = selection + " AND zakazcode = " + id;
                }
                break;
            case pko29:
                table = "pko";
                break;
            case saledocs30:
                table = "saledocs";
                break;
            // saledocs/# is keyed on _id, so it removes at most one row.
            case saledocs30_ID:
                id = uri.getLastPathSegment();
                table = "saledocs";
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = " + id;
                } else {
                    selection = selection + " AND _id = " + id;
                }
                break;
            case geo31:
                table = "geoinfo";
                break;
            // geo/# deletes by docid, so the number after geo/ is a docid value, and every geoinfo
            // row carrying it is removed.
            case geo31_ID:
                id = uri.getLastPathSegment();
                table = "geoinfo";
                if (TextUtils.isEmpty(selection)) {
                    selection = "docid = " + id;
                } else {
                    selection = selection + " AND docid = " + id;
                }
                break;
            case reptask32:
                table = "reptask";
                break;
            case users33:
                table = "users";
                break;
            case kassy34:
                table = "kassy";
                break;
            case log35:
                table = "log";
                break;
            case imess36:
                table = "imess";
                break;
            case retails37:
                table = "retails";
                break;
            case system38:
                table = "system";
                break;
            case vcln39:
                table = "vcln";
                break;
            case retailmar25:
                table = "retailmar";
                break;
            case specdate26:
                table = "specdate";
                break;
            case targets41:
                table = "targets";
                break;
            case akciigoods40:
                table = "akciigoods";
                break;
            case storedocs42:
                table = "storedocs";
                break;
            case storedocsdata43:
                table = "storedocsdata";
                break;
            case series44:
                table = "series";
                break;
            // series/# is keyed on _id; the caller's selection, when present, is prefixed with
            // AND, e.g. name = ? on series/4 gives name = ? AND _id = 4.
            case series44_ID:
                id = uri.getLastPathSegment();
                table = "series";
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = " + id;
                } else {
                    selection = selection + " AND _id = " + id;
                }
                break;
            // Covers item URIs without a case, such as territory/5, and collection paths like
            // retail, kontragent, plans or rawquery; nothing is opened or deleted.
            default:
                throw new IllegalArgumentException("Wrong uri: " + uri);
        }
        // Opened only after a match, so a rejected URI never opens the database. The first call
        // may run DBHelper.onCreate or onUpgrade before the delete.
        db = dbHelper.getWritableDatabase();
        // selectionArgs bind to the ? marks in the selection, including those the caller wrote
        // before the appended key condition. The result is the number of rows removed, or 0 when
        // nothing matched.
        return db.delete(table, selection, selectionArgs);
    }

    public Uri insert(Uri uri, ContentValues values) {
        long rowID;
        // Opened before the switch, so even a URI that is then rejected opens the database, and
        // creates or upgrades it if needed.
        db = dbHelper.getWritableDatabase();
        String path;
        switch (uriMatcher.match(uri)) {
            case territory01:
                path = "territory";
                // With null as the second argument, an empty ContentValues gives SQLite no column
                // to insert. In that case, and on a constraint error, SQLiteDatabase.insert logs
                // the failure and returns -1 instead of throwing.
                rowID = db.insert("territory", null, values);
                break;
            case documents02:
                path = "documents";
                rowID = db.insert("vizits", null, values);
                break;
            case doccontents03:
                path = "doccontents";
                rowID = db.insert("zakaz", null, values);
                break;
            case nomgroup05:
                path = "nomgroup";
                rowID = db.insert("nomgroup", null, values);
                break;
            case nomenclature06:
                path = "nomenclature";
                rowID = db.insert("nomenclature", null, values);
                break;
            case specprice07:
                path = "specprice";
                rowID = db.insert("specprice", null, values);
                break;
            case pricelist08:
                path = "pricelist";
                rowID = db.insert("pricelist", null, values);
                break;
            case spiskons10:
                path = "spiskons";
                rowID = db.insert("spcons", null, values);
                break;
            case promoakcii11:
                path = "promoakcii";
                rowID = db.insert("akcii", null, values);
                break;
            case price12:
                path = "price";
                rowID = db.insert("price", null, values);
                break;
            case sklad13:
                path = "sklad";
                rowID = db.insert("stores", null, values);
                break;
            case plan14:
                path = "plan";
                rowID = db.insert("plans", null, values);
                break;
            case debts15:
                path = "debts";
                rowID = db.insert("debts", null, values);
                break;
            case kontragent16:
                path = "kontragent";
                // kontragent and retails both insert into table retails and differ only in the
                // path of the returned URI.
                rowID = db.insert("retails", null, values);
                break;
            case confirm17:
                path = "confirm";
                rowID = db.insert("confirm", null, values);
                break;
            case ostatki18:
                path = "ostatki";
                rowID = db.insert("ostatki", null, values);
                break;
            case stocks27:
                path = "stocks";
                // stocks writes into ostatki like the ostatki path above; rows added either way
                // are read back by both ostatki and worktable queries.
                rowID = db.insert("ostatki", null, values);
                break;
            case reserv28:
                path = "reserv";
                rowID = db.insert("reserv", null, values);
                break;
            case pko29:
                path = "pko";
                rowID = db.insert("pko", null, values);
                break;
            case saledocs30:
                path = "saledocs";
                rowID = db.insert("saledocs", null, values);
                break;
            case geo31:
                path = "geo";
                rowID = db.insert("geoinfo", null, values);
                break;
            case reptask32:
                path = "reptask";
                rowID = db.insert("reptask", null, values);
                break;
            case users33:
                path = "users";
                rowID = db.insert("users", null, values);
                break;
            case kassy34:
                path = "kassy";
                rowID = db.insert("kassy", null, values);
                break;
            case log35:
                path = "log";
                rowID = db.insert("log", null, values);
                break;
            case imess36:
                path = "imess";
                rowID = db.insert("imess", null, values);
                break;
            case retails37:
                path = "retails";
                rowID = db.insert("retails", null, values);
                break;
            case system38:
                path = "system";
                rowID = db.insert("system", null, values);
                break;
            case vcln39:
                path = "vcln";
                rowID = db.insert("vcln", null, values);
                break;
            case akciigoods40:
                path = "akciigoods";
                rowID = db.insert("akciigoods", null, values);
                break;
            case targets41:
                path = "targets";
                rowID = db.insert("targets", null, values);
                break;
            case retailmar25:
                path = "retailmar";
                rowID = db.insert("retailmar", null, values);
                break;
            case specdate26:
                path = "specdate";
                rowID = db.insert("specdate", null, values);
                break;
            case storedocs42:
                path = "storedocs";
                rowID = db.insert("storedocs", null, values);
                break;
            case storedocsdata43:
                path = "storedocsdata";
                rowID = db.insert("storedocsdata", null, values);
                break;
            case series44:
                path = "series";
                rowID = db.insert("series", null, values);
                break;
            default:
                throw new IllegalArgumentException("Wrong uri: " + uri);
        }
        // A failed insert's -1 becomes the last segment, e.g. .../pko/-1. That segment does not
        // match the digits-only # pattern, so feeding the returned URI back into this provider
        // gives no match; callers have to check the id.
        return Uri.parse("content://" + AUTHORITY + "/" + path + "/" + rowID);
    }

    /**
     * Only builds the helper. SQLiteOpenHelper waits until the first getWritableDatabase or
     * getReadableDatabase call to open, create or upgrade mobiDB, so start-up does no disk work
     * here. Returning true reports the provider as loaded.
     */
    public boolean onCreate() {
        dbHelper = new DBHelper(getContext());
        return true;
    }

    /**
     * Builds a raw SQL string for each code and runs it with db.rawQuery, so projection is never
     * used and selectionArgs bind to the ? marks in order of appearance. Most collection branches
     * put the caller's selection after WHERE and the sortOrder after ORDER BY. A few branches
     * carry fixed SQL whose ? marks the caller must fill, and item branches paste the URI's
     * numeric segment into the WHERE clause. Codes with no case, such as retail/5 or plan/2, throw
     * IllegalArgumentException.
     */
    public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String sql;
        switch (uriMatcher.match(uri)) {
            // Runs the same statement as retails below. It needs exactly six selectionArgs, in
            // this order: the territory for the debts count, the territory for spcons, the
            // territory for the retailmar count, the territory for the day filter, a weekday
            // number for the CASE, and the parent. The caller's selection and sortOrder are
            // ignored.
            case retail04:
                // DBT gives, per retail, the number of debts rows as doc and the earliest docdate
                // under the alias maxdt. itrdays is 1 when the retail has any retailmar row in the
                // territory. fstdays is 1 when the day column chosen by the weekday argument is
                // above 0: argument 3 tests day3, and an argument outside 1 to 7 makes the CASE
                // null, which leaves fstdays at 0. Groups sort first, then fstdays, then itrdays,
                // then name.
                sql = "SELECT RTL.sid, RTL.name as retailname,RTL.code as retailcode,RTL.addres as retailaddres, RTL.isgroup as retailgroups, RTL.hide, RTL.regnom, DBT.doc, DBT.maxdt, SPC.day, SPC.docum, CASE WHEN CNTITR.days is null THEN 0 ELSE 1 END AS itrdays, CASE WHEN CNTFST.days is null THEN 0 ELSE 1 END AS fstdays FROM retails as RTL left outer join (SELECT retail, COUNT(*) as doc, MIN(docdate) as maxdt FROM debts WHERE territory = ? GROUP BY retail) as DBT ON RTL.sid = DBT.retail left outer join (SELECT retail, day, docum FROM spcons WHERE territory = ?) as SPC ON RTL.sid = SPC.retail left outer join (SELECT retail, COUNT(*) as days FROM retailmar WHERE territory = ? GROUP BY retail) as CNTITR ON RTL.sid = CNTITR.retail left outer join (SELECT retail, COUNT(*) as days FROM retailmar WHERE territory = ? AND CASE CAST(? AS INTEGER) WHEN 1 THEN day1 WHEN 2 THEN day2 WHEN 3 THEN day3 WHEN 4 THEN day4 WHEN 5 THEN day5 WHEN 6 THEN day6 WHEN 7 THEN day7 END > 0 GROUP BY retail) as CNTFST ON RTL.sid = CNTFST.retail WHERE parent = ? ORDER BY RTL.isgroup DESC,fstdays DESC,itrdays DESC, RTL.name";
                break;
            case territory01:
                // The selection text becomes the WHERE body exactly as written, so it may contain
                // ? marks bound from selectionArgs; an empty or null selection returns all rows.
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM territory WHERE " + selection;
                } else {
                    sql = "SELECT * FROM territory";
                }
                // sortOrder is appended verbatim after ORDER BY, so it may name several columns
                // with ASC or DESC, e.g. tername DESC.
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // nomgroup honours selection but never appends sortOrder, so its rows come back in the
            // order SQLite happens to produce.
            case nomgroup05:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM nomgroup WHERE " + selection;
                } else {
                    sql = "SELECT * FROM nomgroup";
                }
                break;
            case nomenclature06:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM nomenclature WHERE " + selection;
                } else {
                    sql = "SELECT * FROM nomenclature";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // The left outer joins keep each vizits row even when no saledocs row has orderdoc
            // equal to its docid, or no retails row matches; in that case the sd and rtl columns
            // are null. Selection columns present in several joined tables must be qualified, e.g.
            // comment, which version 105 added to both vizits and saledocs; otherwise SQLite
            // reports an ambiguous column name.
            case documents02:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT rtl.name as retailname, vizits.*, sd.nomberdoc AS nomberdoc, sd.status AS sdstatus, sd.summadoc AS sdsummadoc, sd.cons AS sdcons, sd.backtype AS backtype FROM vizits left outer join saledocs as sd ON vizits.docid = sd.orderdoc left outer join retails as rtl ON vizits.retail=rtl.sid  WHERE  " + selection;
                } else {
                    sql = "SELECT rtl.name as retailname, vizits.*, sd.nomberdoc AS nomberdoc, sd.status AS sdstatus, sd.summadoc AS sdsummadoc, sd.cons AS sdcons, sd.backtype AS backtype FROM vizits left outer join saledocs as sd ON vizits.docid = sd.orderdoc left outer join retails as rtl ON vizits.retail=rtl.sid ";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case documents02_ID:
                // The joins are implicit inner joins, so the cursor is empty when the visit's
                // retail has no retails row or its price has no pricelist row. selection and
                // sortOrder are ignored, but selectionArgs still reach rawQuery; with no ? in this
                // statement they must be null, or SQLite rejects the extra bind arguments.
                sql = "SELECT vis.*, rts.name AS retailname, pls.name AS pricename FROM vizits AS vis, retails AS rts, pricelist AS pls WHERE vis._id = " + uri.getLastPathSegment() + " AND vis.retail = rts.sid AND vis.price = pls.sid";
                break;
            case doccontents03:
                // doccontents collection reads zakaz alone, without the nomenclature and series
                // names that the item branch below adds.
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM zakaz  WHERE " + selection;
                } else {
                    sql = "SELECT * FROM zakaz ";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case doccontents03_ID:
                // Lists the zakaz rows whose zakazcode equals the segment, adding nomenclature and
                // series names. Both joins are inner, so a row whose good or series has no
                // matching sid is left out of the result.
                sql = "SELECT ZAK.*, NOM.name as goodname, NOM.parent as parent, NOM.artikul as artikul, NOM.series as useseries,  SER.name as seriesname FROM zakaz as ZAK inner join nomenclature as NOM on ZAK.good = NOM.sid inner join series as SER on ZAK.series = SER.sid WHERE ZAK.zakazcode = " + uri.getLastPathSegment();
                break;
            case spiskons10:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select * From spcons Where " + selection;
                } else {
                    sql = "Select * From spcons";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case promoakcii11:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select * From akcii Where " + selection;
                } else {
                    sql = "Select * From akcii";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // The selection follows the _id test with only a space between, so it has to start
            // with its own connective. On promoakcii/7, the selection AND name = ? gives WHERE _id
            // = 7 AND name = ?, while a bare name = ? would be a syntax error. The same holds for
            // every item branch built this way below.
            case promoakcii11_ID:
                sql = "Select * From akcii WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case pricelist08:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select * From pricelist Where " + selection;
                } else {
                    sql = "Select * From pricelist";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // Joins each specprice row to its pricelist through price = sid and adds pl.name. The
            // order is always prioritet descending; a sortOrder from the caller is ignored.
            case specprice07:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select sp.*,pl.name From specprice AS sp, pricelist AS pl Where sp.price = pl.sid AND " + selection;
                } else {
                    sql = "Select sp.*,pl.name From specprice AS sp, pricelist AS pl Where sp.price = pl.sid";
                }
                sql = sql + " ORDER BY sp.prioritet DESC";
                break;
            case price12:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select * From price WHERE " + selection;
                } else {
                    sql = "Select * From price";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case sklad13:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select * From stores WHERE " + selection;
                } else {
                    sql = "Select * From stores";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // Same pattern as promoakcii/#: _id from the URI, then any selection appended after a
            // space, which must begin with AND or OR.
            case sklad13_ID:
                sql = "Select * From stores WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case plan14:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select * From plans WHERE " + selection;
                } else {
                    sql = "Select * From plans";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // Takes one selectionArgs value, the territory; selection and sortOrder are ignored,
            // and rows are ordered by retail name and then document date. A debts row whose retail
            // has no retails row is dropped by the join.
            case debts15:
                sql = "SELECT debts.retail, debts.docnum, debts.docdate, debts.begindebt, debts.debt, debts.user, retails.name FROM debts, retails WHERE debts.territory = ? AND debts.retail = retails.sid ORDER BY retails.name, debts.docdate";
                break;
            // kontragent returns plain retails rows under the caller's filter, while retails below
            // returns the aggregated listing that needs six arguments.
            case kontragent16:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select * From retails WHERE " + selection;
                } else {
                    sql = "Select * From retails";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case confirm17:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select * From confirm WHERE " + selection;
                } else {
                    sql = "Select * From confirm";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // ostatki here serves both the ostatki and stocks write paths; stocks itself has no
            // query case and throws.
            case ostatki18:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select * From ostatki WHERE " + selection;
                } else {
                    sql = "Select * From ostatki";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // reserv rows are also summed per good inside worktable/#, so a change to this table's
            // columns affects that statement too.
            case reserv28:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM reserv WHERE " + selection;
                } else {
                    sql = "SELECT * FROM reserv";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case pko29:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM pko WHERE " + selection;
                } else {
                    sql = "SELECT * FROM pko";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case saledocs30:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM saledocs WHERE " + selection;
                } else {
                    sql = "SELECT * FROM saledocs";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case geo31:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM geoinfo WHERE " + selection;
                } else {
                    sql = "SELECT * FROM geoinfo";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;

// geo/# is read by _id, while delete's geo/# removes by docid, so the same URI addresses different
// rows in the two methods.
case geo31_ID:sql = "Select * From geoinfo WHERE _id = "+ uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case reptask32:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM reptask WHERE " + selection;
                } else {
                    sql = "SELECT * FROM reptask";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // reptask/# follows the _id-plus-appended-selection pattern; a selection without a
            // leading AND or OR breaks the statement.
            case reptask32_ID:sql = "Select * From reptask WHERE _id = "+ uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql +" "+ selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case users33:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM users WHERE " + selection;
                } else {
                    sql = "SELECT * FROM users";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // users/# reads by _id; update on users/# also uses _id, so both address the same row.
            case users33_ID:
                sql = "Select * From users WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case kassy34:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM kassy WHERE " + selection;
                } else {
                    sql = "SELECT * FROM kassy";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case kassy34_ID:
                sql = "Select * From kassy WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case imess36:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM imess WHERE " + selection;
                } else {
                    sql = "SELECT * FROM imess";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case imess36_ID:
                sql = "Select * From imess WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // Uses the same SQL as retail and the same six selectionArgs. Any change to one copy
            // has to be repeated in the other to keep both paths returning the same columns.
            case retails37:
                sql = "SELECT RTL.sid, RTL.name as retailname,RTL.code as retailcode,RTL.addres as retailaddres, RTL.isgroup as retailgroups, RTL.hide, RTL.regnom, DBT.doc, DBT.maxdt, SPC.day, SPC.docum, CASE WHEN CNTITR.days is null THEN 0 ELSE 1 END AS itrdays, CASE WHEN CNTFST.days is null THEN 0 ELSE 1 END AS fstdays FROM retails as RTL left outer join (SELECT retail, COUNT(*) as doc, MIN(docdate) as maxdt FROM debts WHERE territory = ? GROUP BY retail) as DBT ON RTL.sid = DBT.retail left outer join (SELECT retail, day, docum FROM spcons WHERE territory = ?) as SPC ON RTL.sid = SPC.retail left outer join (SELECT retail, COUNT(*) as days FROM retailmar WHERE territory = ? GROUP BY retail) as CNTITR ON RTL.sid = CNTITR.retail left outer join (SELECT retail, COUNT(*) as days FROM retailmar WHERE territory = ? AND CASE CAST(? AS INTEGER) WHEN 1 THEN day1 WHEN 2 THEN day2 WHEN 3 THEN day3 WHEN 4 THEN day4 WHEN 5 THEN day5 WHEN 6 THEN day6 WHEN 7 THEN day7 END > 0 GROUP BY retail) as CNTFST ON RTL.sid = CNTFST.retail WHERE parent = ? ORDER BY RTL.isgroup DESC,fstdays DESC,itrdays DESC, RTL.name";
                break;
            // system rows are filtered and sorted by the caller like the other plain-table
            // branches; system/# below reads one row by _id.
            case system38:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM system WHERE " + selection;
                } else {
                    sql = "SELECT * FROM system";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case system38_ID:
                sql = "Select * From system WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case vcln39:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM vcln WHERE " + selection;
                } else {
                    sql = "SELECT * FROM vcln";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case vcln39_ID:
                sql = "Select * From vcln WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case akciigoods40:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM akciigoods WHERE " + selection;
                } else {
                    sql = "SELECT * FROM akciigoods";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // akciigoods/# reads by _id; the table's columns come from the version 110 step in
            // onUpgrade when the database was upgraded rather than created.
            case akciigoods40_ID:
                sql = "Select * From akciigoods WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case retailmar25:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "Select * From retailmar WHERE " + selection;
                } else {
                    sql = "Select * From retailmar";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case specdate26:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM specdate WHERE " + selection;
                } else {
                    sql = "SELECT * FROM specdate";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // Lists the retailcode values that occur in debts with no equal retailcode in retails;
            // takes no arguments. If the subquery yields any NULL retailcode, NOT IN is never true
            // and the result is empty.
            case chretails19:
                sql = "SELECT DISTINCT retailcode FROM debts WHERE retailcode not in (SELECT retailcode FROM retails)";
                break;
            // Compares goodscode from ostatki with goodcode from nomenclature, returning each
            // stock code that has no nomenclature entry, once.
            case chnomenclature20:
                sql = "SELECT DISTINCT goodscode FROM ostatki WHERE goodscode not in (SELECT goodcode FROM nomenclature)";
                break;
            // Returns parent codes that no nomenclature row carries as its own goodcode. Empty
            // parent strings are excluded, so top-level goods with a blank parent are not
            // reported.
            case chnomparent21:
                sql = "SELECT DISTINCT goodparentcode FROM nomenclature WHERE goodparentcode not in (SELECT goodcode FROM nomenclature) AND goodparentcode <> ''";
                break;
            // Takes one selectionArgs value, the price list whose value column is shown. The left
            // outer join keeps every nomenclature row, with price null when that list has no row
            // for the good.
            case notakcpr22:
                sql = "SELECT DISTINCT NOM.name as goodname, NOM.code as goodcode, NOM.sid as sid, PRL.value as price FROM nomenclature as NOM left outer join (SELECT value, good FROM price WHERE price = ?) as PRL on NOM.sid = PRL.good";
                break;
            // Takes one selectionArgs value, the plper period. Only plans rows whose tcode matches
            // a territory tercode are returned, ordered by territory name and then plgrp.
            case plans23:
                sql = "Select plans.plgrp, plans.plkol, plans.plupk, plans.plsum, plans.plpln, plans.plvyp, plans.pledp, plans.pldop, plans.plvdn, territory.tercode, territory.tername From plans, territory Where plans.plper = ? AND plans.tcode = territory.tercode ORDER BY territory.tername, plans.plgrp";
                break;
            // selectionArgs bind to the statement's own ? marks and sortOrder is ignored, so any
            // ordering has to be written into the statement itself.
            case rawquery24:
                // the selection is executed as a complete SQL statement
                sql = selection;
                break;
            // The URI's numeric segment is excluded from the reserv sum, so zakazano counts only
            // reservations under other zakazcode values. On worktable/12, a good reserved 3 under
            // zakazcode 12 and 5 under zakazcode 14 at the store shows zakazano 5. Four
            // selectionArgs are bound in order: the price id for PRL, the store for the reserv
            // subquery, the store again for the outer filter, and the nomenclature parent.
            case worktable09_ID:
                // The inner joins to ostatki and series mean a good appears only with a stock row
                // whose series exists in series, once per such series. A good with no price row
                // gets null price, and one with no other reservations gets null zakazano. Only
                // rows with isgroup 0 pass the WHERE clause.
                sql = "SELECT DISTINCT NOM.name as goodname, NOM.sid as goodcode, NOM.artikul as goodartikul, NOM.barcode as goodbarcode, NOM.isgroup as goodgroup, NOM.series as useseries, PRL.value as price, OST.ostatok as ostatok, OST.series as series, SER.name as seriesname, RES.zakazano as zakazano FROM nomenclature as NOM inner join ostatki as OST on NOM.sid = OST.good inner join series as SER on OST.series = SER.sid left outer join (SELECT value, good FROM price WHERE price = ?) as PRL on NOM.sid = PRL.good left outer join (SELECT good, SUM(reserv) as zakazano FROM reserv WHERE zakazcode <> "+uri.getLastPathSegment()+" AND store = ? GROUP BY good) as RES on NOM.sid = RES.good WHERE (store = ? and NOM.parent = ? and NOM.isgroup = 0) ORDER BY NOM.isgroup DESC, NOM.name, NOM.sid";
                break;
            case storedocs42:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM storedocs WHERE " + selection;
                } else {
                    sql = "SELECT * FROM storedocs";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // storedocs/# reads by _id and is also the key used by update for the same URI.
            case storedocs42_ID:
                sql = "Select * From storedocs WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case storedocsdata43:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM storedocsdata WHERE " + selection;
                } else {
                    sql = "SELECT * FROM storedocsdata";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // storedocsdata/# reads one row by _id; the collection branch above is the way to list
            // rows by any other column.
            case storedocsdata43_ID:
                sql = "Select * From storedocsdata WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            case series44:
                if (!TextUtils.isEmpty(selection)) {
                    sql = "SELECT * FROM series WHERE " + selection;
                } else {
                    sql = "SELECT * FROM series";
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // series/# reads by _id, matching the key that delete and update use for the same URI.
            case series44_ID:
                sql = "Select * From series WHERE _id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sql = sql + " " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql = sql + " ORDER BY " + sortOrder;
                }
                break;
            // Reached for item codes without a query case, e.g. retail/5, plan/2, stocks or
            // rawquery/3, before any database work.
            default:
                throw new IllegalArgumentException("Wrong uri: " + uri);
        }
        // getReadableDatabase normally returns the same writable connection the helper keeps open,
        // and falls back to read-only only when the file cannot be opened for writing.
        db = dbHelper.getReadableDatabase();
        // If selectionArgs holds more values than sql has ? marks, SQLite throws
        // IllegalArgumentException. This matters for the fixed-SQL branches that ignore selection
        // but still receive the caller's arguments.
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        // runs the statement now, as a device's ContentResolver does: rawquery's CREATE and DELETE
        // are read by no caller
        cursor.getCount();
        // The cursor goes to the caller, who is responsible for closing it; this class keeps no
        // reference and registers no notification URI on it.
        return cursor;
    }

    /**
     * Chooses the table from the code and calls SQLiteDatabase.update, returning the number of
     * rows changed. For item URIs the caller's selection is replaced by _id = id rather than
     * extended, so nomenclature/9 with selection hide = 0 updates row 9 whatever its hide value.
     * selectionArgs are still passed and must then be null. Collection URIs pass the caller's
     * selection unchanged, and a null selection updates every row.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String id;
        String table;
        // Opened before the switch, so a URI that is then rejected still opens, and if needed
        // creates or upgrades, the database.
        db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case territory01:
                table = "territory";
                break;
            // Every item branch here keys on _id, and none consults the incoming selection.
            case documents02_ID:
                id = uri.getLastPathSegment();
                table = "vizits";
                selection = "_id = " + id;
                break;
            case documents02:
                table = "vizits";
                break;
            case doccontents03:
                table = "zakaz";
                break;
            case nomenclature06:
                table = "nomenclature";
                break;
            case nomenclature06_ID:
                id = uri.getLastPathSegment();
                table = "nomenclature";
                selection = "_id = " + id;
                break;
            case pricelist08:
                table = "pricelist";
                break;
            case pricelist08_ID:
                id = uri.getLastPathSegment();
                table = "pricelist";
                selection = "_id = " + id;
                break;
            case promoakcii11:
                table = "akcii";
                break;
            case price12:
                table = "price";
                break;
            case price12_ID:
                id = uri.getLastPathSegment();
                table = "price";
                selection = "_id = " + id;
                break;
            case sklad13:
                table = "stores";
                break;
            case debts15:
                table = "debts";
                break;
            // kontragent and retails both update table retails; kontragent/# narrows to one _id.
            case kontragent16:
                table = "retails";
                break;
            case kontragent16_ID:
                id = uri.getLastPathSegment();
                table = "retails";
                selection = "_id = " + id;
                break;
            // ostatki is updatable only through this collection path, with the caller's selection
            // choosing the rows.
            case ostatki18:
                table = "ostatki";
                break;
            case spiskons10:
                table = "spcons";
                break;
            case pko29:
                table = "pko";
                break;
            case pko29_ID:
                id = uri.getLastPathSegment();
                table = "pko";
                selection = "_id = " + id;
                break;
            case saledocs30:
                table = "saledocs";
                break;
            case saledocs30_ID:
                id = uri.getLastPathSegment();
                table = "saledocs";
                selection = "_id = " + id;
                break;
            // geo has only a collection branch here, so changing one geoinfo row needs a selection
            // such as docid = ? with its argument.
            case geo31:
                table = "geoinfo";
                break;
            case reptask32:
                table = "reptask";
                break;
            case users33:
                table = "users";
                break;
            case users33_ID:
                id = uri.getLastPathSegment();
                table = "users";
                selection = "_id = " + id;
                break;
            case kassy34:
                table = "kassy";
                break;
            case imess36:
                table = "imess";
                break;
            case retails37:
                table = "retails";
                break;
            case system38:
                table = "system";
                break;
            case vcln39:
                table = "vcln";
                break;
            case vcln39_ID:
                id = uri.getLastPathSegment();
                table = "vcln";
                selection = "_id = " + id;
                break;
            case akciigoods40:
                table = "akciigoods";
                break;
            case akciigoods40_ID:
                id = uri.getLastPathSegment();
                table = "akciigoods";
                selection = "_id = " + id;
                break;
            case targets41:
                table = "targets";
                break;
            case targets41_ID:
                id = uri.getLastPathSegment();
                table = "targets";
                selection = "_id = " + id;
                break;
            case storedocs42:
                table = "storedocs";
                break;
            case storedocs42_ID:
                id = uri.getLastPathSegment();
                table = "storedocs";
                selection = "_id = " + id;
                break;
            // storedocsdata/# fixes the selection to the row's _id; the case order within the
            // switch does not matter, since each code is matched exactly.
            case storedocsdata43_ID:
                id = uri.getLastPathSegment();
                table = "storedocsdata";
                selection = "_id = " + id;
                break;
            case storedocsdata43:
                table = "storedocsdata";
                break;
            case series44:
                table = "series";
                break;
            case series44_ID:
                id = uri.getLastPathSegment();
                table = "series";
                selection = "_id = " + id;
                break;
            // Unlisted codes throw IllegalArgumentException after the database has already been
            // opened. These include paths that only delete or insert accept, such as log,
            // specdate, confirm and retailmar.
            default:
                throw new IllegalArgumentException("Wrong uri: " + uri);
        }
        // values must hold at least one column, since SQLiteDatabase.update throws
        // IllegalArgumentException for empty values. The return is the number of rows matched and
        // changed.
        return db.update(table, values, selection, selectionArgs);
    }

	/**
	 * Declared as an inner class so it can read the outer DATABASE_NAME and DATABASE_VERSION
	 * instance fields. SQLiteOpenHelper calls onCreate when mobiDB does not exist yet and
	 * onUpgrade when its stored version is below 120. A stored version above 120 reaches the base
	 * class's default onDowngrade, which throws.
	 */
	private class DBHelper extends SQLiteOpenHelper
    {
        /**
         * The null factory selects SQLite's default cursor factory; constructing the helper opens
         * nothing.
         */
        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper runs this inside the transaction it opens for creation and records the
         * version only after it returns. If any statement throws, no tables remain and the next
         * open starts creation again.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {

            // These three names are dropped before the structure list is read, so they are removed
            // even when the list does not mention them.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tempzak");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS confirm");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS reqelem");

            // Each entry is a String array. Element 0 names a table to drop; element 1, when
            // present, is appended to create table, so it has to begin with the table name and
            // column list. For example, the entry {"t", "t (_id integer primary key, name text)"}
            // produces create table t (_id integer primary key, name text).
            ArrayList<String[]> tables = new MTUtils().getDBStricture();

            // Entries are applied in list order, so a table listed twice ends up with the
            // definition of its later entry.
            for (int i = 0; i < tables.size(); i++) {

                // Dropping before creating lets the same list rebuild tables that already exist
                // without a table already exists error.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + tables.get(i)[0]);
                // A one-element entry only drops its table and creates nothing in its place.
                if (tables.get(i).length >= 2) {
                    sqLiteDatabase.execSQL("create table " + tables.get(i)[1]);
                }
            }

       }
        /**
         * Replays the schema steps for each version after oldVersion up to newVersion, in
         * ascending order, inside SQLiteOpenHelper's upgrade transaction. From 117 to 120 it runs
         * 118 (retails.noncash), 119 (stores.seriable) and 120 (four users columns and six vcln
         * columns). Versions 101, 106 and 109 have no branch and change nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The bound is inclusive, so the step for newVersion itself runs; with oldVersion
            // equal to newVersion only the skipped first pass happens.
            for (int i=oldVersion; i <= newVersion; i++){
                // Skips the version the file already has, whose changes are in place. Without this
                // test an upgrade from 110 would drop and recreate akciigoods again, losing its
                // rows.
                if (i != oldVersion) {
                    if (i == 102) {
                        // ADD COLUMN leaves existing rows with NULL in the new column. Running it
                        // on a table that already has the column fails with a duplicate column
                        // error, which is why each step must run only once per database.
                        db.execSQL("ALTER TABLE retails ADD COLUMN position text;");
                    }
                    if (i == 103) {
                        db.execSQL("ALTER TABLE retails ADD COLUMN comment text;");
                    }
                    if (i == 104) {
                        db.execSQL("ALTER TABLE retails ADD COLUMN category text;");
                    }
                    if (i == 105) {
                        // One version can touch several tables; all its statements share the
                        // upgrade transaction, so a failure in the second rolls back the first as
                        // well.
                        db.execSQL("ALTER TABLE vizits ADD COLUMN comment text;");
                        db.execSQL("ALTER TABLE saledocs ADD COLUMN comment text;");
                    }

                    if (i == 107) {
                        db.execSQL("ALTER TABLE vizits ADD COLUMN summaskidki real;");
                        db.execSQL("ALTER TABLE vizits ADD COLUMN summabezskidki real;");
                    }
                    if (i == 108) {
                        db.execSQL("ALTER TABLE vizits ADD COLUMN delivdate integer;");
                    }
                    if (i == 110) {
                        // Unlike the ALTER steps, versions 110 and 112 drop and recreate
                        // akciigoods and targets, discarding whatever rows they held.
                        db.execSQL("DROP TABLE IF EXISTS akciigoods");
                        db.execSQL("create table akciigoods (_id integer primary key autoincrement, idakcii text,gcode text );");
                    }
                    if (i == 111) {
                        db.execSQL("ALTER TABLE vizits ADD COLUMN delivnom text;");
                    }
                    if (i == 112) {
                        db.execSQL("DROP TABLE IF EXISTS targets");
                        // targets is created here with its full column list; a database created
                        // fresh gets its targets definition from the structure list instead.
                        db.execSQL("create table targets (_id integer primary key autoincrement, territory text, retail text, datevizit integer, workdays integer, planqty real, planpack real, plansum real, salqty real, salpack real, salsum real);");
                    }
                    if (i == 113) {
                        db.execSQL("ALTER TABLE vizits ADD COLUMN outofroute integer;");
                    }
                    if (i == 114) {
                        // Series support spans three tables in one step: nomenclature.series is
                        // integer, while ostatki and reserv store series as text.
                        db.execSQL("ALTER TABLE nomenclature ADD COLUMN series integer;");
                        db.execSQL("ALTER TABLE ostatki ADD COLUMN series text;");
                        db.execSQL("ALTER TABLE reserv ADD COLUMN series text;");
                    }
                    if (i == 115) {
                        db.execSQL("ALTER TABLE saledocs ADD COLUMN firststore text;");
                    }
                    if (i == 116) {
                        db.execSQL("ALTER TABLE saledocs ADD COLUMN debtdoc real;");
                        db.execSQL("ALTER TABLE saledocs ADD COLUMN quickpaydoc real;");
                        db.execSQL("ALTER TABLE saledocs ADD COLUMN payform integer;");
                    }
                    if (i == 117) {
                        db.execSQL("ALTER TABLE saledocs ADD COLUMN partbackenable integer;");
                    }
                    if (i == 118) {
                        db.execSQL("ALTER TABLE retails ADD COLUMN noncash integer;");
                    }
                    if (i == 119) {
                        db.execSQL("ALTER TABLE stores ADD COLUMN seriable integer;");
                    }
                    // The last branch equals DATABASE_VERSION, so a database created at any
                    // earlier version ends with users and vcln carrying these columns.
                    if (i == 120) {
                        db.execSQL("ALTER TABLE users ADD COLUMN region integer;");
                        db.execSQL("ALTER TABLE users ADD COLUMN devices text;");
                        db.execSQL("ALTER TABLE users ADD COLUMN vercode integer;");
                        db.execSQL("ALTER TABLE users ADD COLUMN vername text;");
                        // vcln gains six columns at once; rows written before version 120 hold
                        // NULL in each of them.
                        db.execSQL("ALTER TABLE vcln ADD COLUMN date integer;");
                        db.execSQL("ALTER TABLE vcln ADD COLUMN open integer;");
                        db.execSQL("ALTER TABLE vcln ADD COLUMN beginvis integer;");
                        db.execSQL("ALTER TABLE vcln ADD COLUMN finishvis integer;");
                        db.execSQL("ALTER TABLE vcln ADD COLUMN position text;");
                        db.execSQL("ALTER TABLE vcln ADD COLUMN unplanned integer;");
                    }
                }

            }
        }
	}
}
