/*
 * A plain mutable record for one stored message row, holding a local id, a remote id, type, text,
 * time, parent and three further string fields, with one getter and setter for each. Nothing is
 * validated or copied: values go in and out exactly as given.
 */
package hu.prironix.bolhapiac;

public class DBItems {
    /**
     * This is 0 until setID is called when the object is built with the constructor that takes no
     * id.
     */
    int _id;
    int _rid;
    int _type;
    String _message;
    long _time;
    int _parent;
    String _img;
    String _fb;
    String _btn;

    // Empty constructor
    public DBItems(){

    }
    // constructor
    public DBItems(int id, int rid, int type, String message, long time, int parent, String img, String fb, String btn) {
        // This is the full constructor, used when the local id is already known.
        this._id = id;
        this._rid = rid;
        this._type = type;
        this._message = message;
        this._time = time;
        this._parent = parent;
        this._img = img;
        this._fb = fb;
        this._btn = btn;
    }

    // constructor
    public DBItems(int rid, int type, String message, long time, int parent, String img, String fb, String btn) {
        // This constructor leaves _id at its default of 0, so it suits rows whose local id has not
        // been assigned yet.
        this._rid = rid;
        this._type = type;
        this._message = message;
        this._time = time;
        this._parent = parent;
        this._img = img;
        this._fb = fb;
        this._btn = btn;
    }

    // getting ID
    public int getID(){
        // The getters return the stored field directly, so string getters return null for fields
        // never set.
        return this._id;
    }

    // setting id
    public void setID(int id){
        this._id = id;
    }
    // getting remote ID
    public int getRID(){
        return this._rid;
    }

    // setting remote id
    public void setRID(int id){
        this._rid = id;
    }

    // getting type
    public int getType(){
        return this._type;
    }

    // setting type
    public void setType(int type) {
        this._type = type;
    }

    // getting message
    public String getMessage(){
        return this._message;
    }

    // setting message
    public void setMessage(String message){
        this._message = message;
    }

    // getting time
    public long getTime(){
        return this._time;
    }

    // setting time
    public void setTime(long time){
        this._time = time;
    }

    // getting parent
    public int getParent() {
        return this._parent;
    }

    // setting parent
    public void setParent(int parent) {
        this._parent = parent;
    }

    // getting image
    public String getImg(){
        return this._img;
    }

    // setting image
    public void setImg(String img){
        this._img = img;
    }

    // getting facebook
    public String getFacebook(){
        return this._fb;
    }

    // setting facebook
    public void setFacebook(String fb) {
        this._fb = fb;
    }

    // getting button
    public String getButton(){
        return this._btn;
    }

    // setting button
    public void setButton(String btn){
        this._btn = btn;
    }
}
