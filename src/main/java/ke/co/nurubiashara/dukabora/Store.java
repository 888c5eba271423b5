/*
 * Keeps a shop's records in one SQLite file and runs its tills from it. The constructor opens or
 * seeds the file, builds the schema on first use and then brings older files up to date. Read
 * helpers turn every result into strings, with null read as empty, and every write passes through
 * exec, which first runs the writeAccess hook. Logins set operator, and sell later stamps it on
 * each sale. Cart changes and sales each run inside one transaction, so a failed check undoes all
 * of their writes.
 */
package ke.co.nurubiashara.dukabora;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {
    final java.io.File file; final SQLiteDatabase db;
    String operator = "Owner"; Runnable writeAccess;
    Store(Context c, boolean demo) throws Exception {
        // The demo and the real shop are kept in separate files, so opening the demo never touches
        // real data.
        file = new java.io.File(c.getFilesDir(), demo ? "baraka-duka.nuru" : "duka-shop.nuru");
        // The asset is copied to a temporary file and then renamed, so a copy that breaks off
        // never shows up under the shop file's name.
        if (demo && !file.exists()) { var temp = new java.io.File(c.getFilesDir(),"seed.tmp");
            try (var in = c.getAssets().open("demo.nuru"); var out = new java.io.FileOutputStream(temp)){copy(in,out);} check(temp.renameTo(file),"Could not open demo");}
        db = SQLiteDatabase.openOrCreateDatabase(file,null); db.disableWriteAheadLogging();
        check(val("PRAGMA journal_mode=DELETE").equalsIgnoreCase("delete"),"Unable to prepare the shop for safe backups.");
        db.setForeignKeyConstraintsEnabled(true);
        // Each non-empty line of schema.sql runs on its own, so every statement there must fit on
        // one line. Setting the version inside the transaction means a file whose schema failed
        // half way still reads as version 0 next time.
        if (db.getVersion()==0) tx(()->{try(var in=new BufferedReader(new java.io.InputStreamReader(c.getAssets().open("schema.sql")))){String l;while((l=in.readLine())!=null) if(!l.trim().isEmpty()) db.execSQL(l);}catch(java.io.IOException e){throw new IllegalStateException(e);}db.execSQL("PRAGMA application_id=1314214486");db.setVersion(6);});
        ensureDukaUpgrades();
    }
    /**
     * Runs on every open, so each step must be safe to repeat: tables use IF NOT EXISTS and
     * columns are checked before they are added.
     */
    void ensureDukaUpgrades(){
        db.execSQL("CREATE TABLE IF NOT EXISTS barcode(product_id INTEGER PRIMARY KEY REFERENCES product(id) ON DELETE CASCADE, code TEXT COLLATE NOCASE UNIQUE NOT NULL)");
        if(!hasColumn("product","cost")) db.execSQL("ALTER TABLE product ADD COLUMN cost INTEGER NOT NULL DEFAULT 0");
        if(!hasColumn("line","cost")) db.execSQL("ALTER TABLE line ADD COLUMN cost INTEGER NOT NULL DEFAULT 0");
        db.execSQL("CREATE TABLE IF NOT EXISTS staff(id INTEGER PRIMARY KEY,name TEXT COLLATE NOCASE UNIQUE NOT NULL,pin TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ledger(id INTEGER PRIMARY KEY,posted TEXT NOT NULL,kind TEXT NOT NULL CHECK(kind IN ('Credit sale','Repayment','Invoice','Supplier payment','Expense')),party TEXT NOT NULL,method TEXT NOT NULL,amount INTEGER NOT NULL CHECK(amount>0),note TEXT NOT NULL,sale_id INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS handover(id INTEGER PRIMARY KEY,shift_id INTEGER NOT NULL REFERENCES shift(id),handed TEXT NOT NULL,outgoing TEXT NOT NULL,incoming TEXT NOT NULL,counted INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sale_staff(sale_id INTEGER PRIMARY KEY REFERENCES sale(id),staff TEXT NOT NULL,reference TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE IF NOT EXISTS edition(id INTEGER PRIMARY KEY CHECK(id=1),name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS edition_history(id INTEGER PRIMARY KEY,previous TEXT NOT NULL,current TEXT NOT NULL,changed TEXT NOT NULL)");
        // Older sale tables lack 'Credit' in the method check, so the table is rebuilt.
        String sale = val("SELECT sql FROM sqlite_master WHERE type='table' AND name='sale'");
        // Foreign keys are switched off and back on outside the transaction, because SQLite
        // ignores that setting inside one. While they are off, the drop and rename of sale do not
        // touch rows that point at it.
        if (sale!=null && !sale.contains("'Credit'")) { db.setForeignKeyConstraintsEnabled(false); tx(()->{
            db.execSQL("CREATE TABLE sale_new(id INTEGER PRIMARY KEY,attempt TEXT UNIQUE NOT NULL,shift_id INTEGER NOT NULL REFERENCES shift(id),sold TEXT NOT NULL,method TEXT NOT NULL CHECK(method IN ('Cash','M-Pesa','Credit')),total INTEGER NOT NULL)");
            db.execSQL("INSERT INTO sale_new(id,attempt,shift_id,sold,method,total) SELECT id,attempt,shift_id,sold,method,total FROM sale");
            db.execSQL("DROP TABLE sale");db.execSQL("ALTER TABLE sale_new RENAME TO sale");});db.setForeignKeyConstraintsEnabled(true); }
        // Sales with no staff row are credited to Owner; sale_id is the key, so rows that already
        // exist are kept.
        db.execSQL("INSERT OR IGNORE INTO sale_staff(sale_id,staff,reference) SELECT id,'Owner','' FROM sale");
        String current=val("SELECT name FROM edition WHERE id=1");
        // A blank name means the edition table was empty, so on first run no history row is
        // written.
        if(!"Duka Bora".equals(current)){if(!current.isEmpty())db.execSQL("INSERT INTO edition_history(previous,current,changed) VALUES(?,?,?)",new Object[]{current,"Duka Bora",now()});db.execSQL("INSERT OR REPLACE INTO edition VALUES(1,'Duka Bora')");db.execSQL("PRAGMA application_id=1314214486");if(db.getVersion()<6)db.setVersion(6);}
    }
    /**
     * Column 1 of table_info holds the column name, and the match ignores case.
     */
    boolean hasColumn(String table,String column){try(Cursor c=db.rawQuery("PRAGMA table_info("+table+")",null)){while(c.moveToNext())if(column.equalsIgnoreCase(c.getString(1)))return true;}return false;}
    static void copy(InputStream in,OutputStream out)throws java.io.IOException{byte[]b=new byte[32768];for(int n;(n=in.read(b))!=-1;)out.write(b,0,n);}
    static void check(boolean ok,String message){if(!ok)throw new IllegalArgumentException(message);}
    static String now(){return OffsetDateTime.now().toString();}
    /**
     * Allows up to nine whole digits and two decimals and turns shillings into cents, so "12.5"
     * gives 1250. The cap keeps the result well inside a long.
     */
    static long amount(String text){check(text.matches("[0-9]{1,9}(\\.[0-9]{1,2})?"),"Enter a valid KSh amount.");return new BigDecimal(text).movePointRight(2).longValueExact();}
    /**
     * Formats cents as shillings, so 123456 gives "1,234.56".
     */
    static String money(long cents){return String.format(Locale.ENGLISH,"%,.2f",BigDecimal.valueOf(cents,2));}
    List<String[]> rows(String sql,String...a){List<String[]> r=new ArrayList<>();try(Cursor c=db.rawQuery(sql,a)){while(c.moveToNext()){String[]v=new String[c.getColumnCount()];for(int i=0;i<v.length;i++)v[i]=c.isNull(i)?"":c.getString(i);r.add(v);}}return r;}
    String val(String sql,String...a){var r=rows(sql,a);return r.isEmpty()?"":r.get(0)[0];}
    /**
     * Every write except an insert into shop first runs writeAccess, which can throw to block the
     * write.
     */
    void exec(String sql,Object...a){if(writeAccess!=null && !sql.startsWith("INSERT INTO shop VALUES"))writeAccess.run();db.execSQL(sql,a);} void tx(Runnable r){db.beginTransaction();try{r.run();db.setTransactionSuccessful();}finally{db.endTransaction();}}
    String setting(String k){return val("SELECT value FROM preferences WHERE key=?",k);} void set(String k,String v){exec("INSERT OR REPLACE INTO preferences VALUES(?,?)",k,v);}
    String shift(){return val("SELECT id FROM shift WHERE closed IS NULL");} String name(){return val("SELECT name FROM shop");}
    /**
     * PBKDF2 with 120000 rounds gives a 256-bit key, returned as Base64 with no line breaks.
     */
    static String hash(String pin,byte[]s){try{return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(pin.toCharArray(),s,120000,256)).getEncoded(),Base64.NO_WRAP);}catch(Exception e){throw new IllegalStateException(e);}}
    // Stored as "<base64 salt>.<base64 hash>".
    static String protect(String pin){check(pin.matches("[0-9]{4,8}"),"Choose a PIN with 4–8 digits.");byte[]s=new byte[16];new SecureRandom().nextBytes(s);return Base64.encodeToString(s,Base64.NO_WRAP)+"."+hash(pin,s);}
    /**
     * The salt is read back from the stored value and the entered PIN is hashed again. An empty or
     * malformed stored value does not split into two parts, so it never matches.
     */
    static boolean matchesPin(String stored,String entered){var p=stored.split("\\.");return p.length==2&&MessageDigest.isEqual(p[1].getBytes(),hash(entered,Base64.decode(p[0],0)).getBytes());}
    List<String> loginAccounts(){var out=new ArrayList<String>();out.add("Cashier");out.add("Owner");for(var r:rows("SELECT name FROM staff ORDER BY name"))out.add(r[0]);return out;}
    /**
     * operator changes only when the PIN matches, so a failed login leaves the last user in place.
     */
    boolean loginAccount(String account,String pin){String stored="Owner".equals(account)?val("SELECT owner_pin FROM shop"):"Cashier".equals(account)?val("SELECT cashier_pin FROM shop"):val("SELECT pin FROM staff WHERE name=?",account);if(matchesPin(stored,pin)){operator=account;return true;}return false;}
    boolean login(boolean owner,String pin){return loginAccount(owner?"Owner":"Cashier",pin);}
    /**
     * Owner and Cashier are built in, so capping staff at two rows gives four accounts in all. The
     * cap applies only to new names, and a name that already exists keeps its id while its PIN is
     * replaced.
     */
    void saveStaff(String name,String pin){var clean=name.trim();check(!clean.isEmpty()&&clean.length()<=40&&!clean.equalsIgnoreCase("Owner")&&!clean.equalsIgnoreCase("Cashier"),"Enter a unique cashier name.");if(val("SELECT id FROM staff WHERE name=?",clean).isEmpty())check(Integer.parseInt(val("SELECT count(*) FROM staff"))<2,"Duka Bora supports up to 4 accounts (Owner + 3 cashiers).");exec("INSERT OR REPLACE INTO staff(id,name,pin) VALUES((SELECT id FROM staff WHERE name=?),?,?)",clean,clean,protect(pin));}
    void removeStaff(String name){exec("DELETE FROM staff WHERE name=?",name);}
    /**
     * A blank code deletes the link. Otherwise the code must not belong to any other product, a
     * check that ignores case through the column's NOCASE collation.
     */
    String barcodeFor(String id){return val("SELECT code FROM barcode WHERE product_id=?",id);} void saveBarcode(String id,String code){code=code==null?"":code.trim();check(code.length()<=64,"Barcode is too long.");String finalCode=code;tx(()->{if(finalCode.isEmpty())exec("DELETE FROM barcode WHERE product_id=?",id);else{check(val("SELECT product_id FROM barcode WHERE code=? AND product_id<>?",finalCode,id).isEmpty(),"That barcode is already assigned to another item.");exec("INSERT OR REPLACE INTO barcode(product_id,code) VALUES(?,?)",id,finalCode);}});}
    /**
     * Returns null for a blank or unknown code; otherwise the row holds id, name, kind, price,
     * stock and cost.
     */
    String[] findByBarcode(String code){code=code==null?"":code.trim();if(code.isEmpty())return null;var r=rows("SELECT p.id,p.name,p.kind,p.price,p.stock,p.cost FROM product p JOIN barcode b ON b.product_id=p.id WHERE b.code=?",code);return r.isEmpty()?null:r.get(0);}
    List<String[]> searchProducts(String query){query=query==null?"":query.trim();return rows("SELECT p.id,p.name,p.kind,p.price,p.stock,p.cost FROM product p LEFT JOIN barcode b ON b.product_id=p.id WHERE instr(lower(p.name),lower(?))>0 OR instr(lower(coalesce(b.code,'')),lower(?))>0 ORDER BY p.name",query,query);}
    /**
     * delta is added to the quantity already in the draft. With stock 3 and 2 in the draft, +2
     * gives 4 and is refused. Services skip the stock check, a result of zero or less removes the
     * line, and an unknown id fails at get(0).
     */
    void cart(String id,int delta){check(!shift().isEmpty(),"Open a shift first.");tx(()->{String[]r=rows("SELECT kind,stock,coalesce((SELECT qty FROM draft WHERE product_id=product.id),0) FROM product WHERE id=?",id).get(0);int next=Math.addExact(Integer.parseInt(r[2]),delta);check(next<=0||r[0].equals("Service")||next<=Long.parseLong(r[1]),"Quantity exceeds stock on hand.");if(next<=0)exec("DELETE FROM draft WHERE product_id=?",id);else exec("INSERT OR REPLACE INTO draft VALUES(?,?)",id,next);});}
    /**
     * Adds price times quantity for the draft, in cents, and gives 0 when the draft is empty.
     */
    long total(){return Long.parseLong(val("SELECT coalesce(sum(price*qty),0) FROM draft JOIN product ON product.id=draft.product_id"));}
    void addLedger(String kind,String party,String method,long amount,String note,Long saleId){check(amount>0,"Amount must be positive.");exec("INSERT INTO ledger(posted,kind,party,method,amount,note,sale_id) VALUES(?,?,?,?,?,?,?)",now(),kind,party.trim(),method,amount,note.trim(),saleId);}
    /**
     * id is a one-element array so the lambda can pass the new sale id out. Only Cash may take a
     * given amount: with a total of 25000 and given "300", paid is 30000, and that figure is kept
     * on the receipt. Stock is checked again for Goods, and each line keeps the name, price and
     * cost of that moment. A credit sale also posts a ledger entry named from the id, so id 42
     * gives "Receipt DB-000042". The draft is cleared last, so a failed check anywhere leaves both
     * the cart and the stock as they were.
     */
    String sell(String method,String given,String customer,String reference){String[]id={""};tx(()->{String s=shift();long tot=total();check(!s.isEmpty()&&tot>0,"Open a shift and add an item first.");if(method.equals("Credit"))check(customer!=null&&!customer.trim().isEmpty(),"Enter the customer name for a credit sale.");long paid=method.equals("Cash")&&!given.isEmpty()?amount(given):tot;check(paid>=tot,"Cash given is below the total.");exec("INSERT INTO sale(attempt,shift_id,sold,method,total) VALUES(?,?,?,?,?)",UUID.randomUUID().toString(),s,now(),method,tot);id[0]=val("SELECT last_insert_rowid()");for(String[]l:rows("SELECT product.id,name,kind,price,stock,qty,cost FROM draft JOIN product ON product.id=product_id")){if(l[2].equals("Goods")){check(Long.parseLong(l[4])>=Long.parseLong(l[5]),"Insufficient stock for "+l[1]);exec("UPDATE product SET stock=stock-? WHERE id=?",l[5],l[0]);}exec("INSERT INTO line(sale_id,product_id,name,qty,price,cost) VALUES(?,?,?,?,?,?)",id[0],l[0],l[1],l[5],l[3],l[6]);}exec("INSERT INTO sale_staff(sale_id,staff,reference) VALUES(?,?,?)",id[0],operator,reference==null?"":reference.trim().toUpperCase(Locale.ROOT));if(method.equals("Credit"))addLedger("Credit sale",customer,"Credit",tot,"Receipt DB-"+String.format(Locale.ROOT,"%06d",Long.parseLong(id[0])),Long.parseLong(id[0]));exec("INSERT INTO receipt_details VALUES(?,?,?,?)",id[0],setting("shop_phone"),setting("shop_location"),method.equals("Cash")?paid:null);exec("DELETE FROM draft");});return id[0];}
}
