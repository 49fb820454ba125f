/*
 * A node of a game tree that keeps its text as a range [start, end) of a larger string until it is
 * first read. Reads parse that range into a map from property id to value list, and cache the move
 * point, mover and color. Most edits write the map back into a fresh text of the node's own, so
 * appendTo always writes the current properties. Children sit in a list, and each child's index
 * field must match its position, which addChild, removeChild and moveChildToFront keep in step.
 */
package app.dranovo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a node of a game tree, containing one move and/or several markers and annotations.
 */
public class SgfNode {

    // The node's data is only parsed from its text when it is first needed.

    private Map<String,List<String>> properties = null;

    /**
     * Null when there are no children. addChild creates the list, and removeChild sets it back to
     * null when it empties.
     */
    private List<SgfNode> children = null;
    private SgfNode parent = null;
    /**
     * Position in the parent's children list, used by the sibling lookups without a search.
     */
    private int index = 0;
    private String text = null;
    private int start = -1, end = -1;

    /**
     * The move point, or -1 for a pass or a node with no move.
     */
    private int pointX = -1 , pointY = -1;
    private boolean black = true;
    /**
     * A B move sets WHITE and a W move sets BLACK, while PL sets it directly.
     */
    private Color color = Color.UNDECIDED;

    private boolean move = false;

    /**
     * Used only to check move coordinates against the board size. It may be null, and then that
     * check is skipped.
     */
    private GameNavigator game ;


    // Construct from a substring of text

    SgfNode(GameNavigator game, String text, int start, int end){
        // The properties stay null until the first read parses the range.
        this.game = game;
        this.text = text;
        this.start = start;
        this.end = end;
    }

    private boolean removeOne(String propertyId, String value ) {
        // Uses properties without parse, so the node must already be parsed. Removes only the
        // first equal value, drops the key once its list is empty, and rebuilds the text.
        List<String> values = properties.get(propertyId);
        if (values == null) return false;
        for (int i = 0 ; i < values.size(); ++i){
            if (values.get(i).equals(value)){
                values.remove(i);
                if ( values.isEmpty() ){
                    properties.remove(propertyId);
                }
                rebuildText();
                return true;
            }
        }
        return false;
    }

    private void rebuildText(){

        StringBuilder b = new StringBuilder();
        // HashMap order is not the parse order, so the rebuilt text may list properties in a
        // different order.
        for (Map.Entry<String,List<String>> entry : properties.entrySet()){
            b.append(entry.getKey());
            List<String> values = entry.getValue();
            boolean escape = entry.getKey().equals("C") || entry.getKey().equals("GC");
            for (String value : values){
                b.append('[');
                // C and GC are escaped here to match the unescape in parse, so comment text
                // survives the round trip.
                if (escape) value = SgfUtil.escape(value);
                b.append(value);
                b.append(']');
            }
        }
        text = b.toString();
        // From here on, the node's text is its own string and the range covers all of it.
        start = 0;
        end = text.length();
    }

    private void parse(){
        // Parsing runs once. If it stops early, the partial map is kept and never re-parsed.
        if ( properties != null ) return;
        try {
            properties = new HashMap<>();
            char labelIndex = 'A'; // For generating default labels for LB tag
            int i = start ;
            String propertyId = null ;
            List<String> propertyList = null;

            // We parse the property list. Format:
            // PropId [ PropValue1 ] [ PropValue2 ]...
            // ( with optional whitespace between things. )

            while ( i < end ){

                // Get the property value
                int k = text.indexOf('[',i);
                if ( k < 0 || k >= end  ) {
                    break;
                }

                int m = text.indexOf(']',k+1);
                while ( m >= 0 && text.charAt(m-1) == '\\' ) m = text.indexOf(']',m+1);
                if ( m < 0 ) {
                    break;
                }

                // Get the property key if present
                StringBuilder b = new StringBuilder();
                for ( ; i < k ; ++i ){
                    // Only uppercase letters count, so whitespace and other characters before '['
                    // are dropped. For example, "\n AB" gives "AB".
                    if (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') b.append(text.charAt(i));
                }
                // With no letters before '[', the previous id is kept, so in "AB[aa][bb]" the
                // value "bb" is also added under AB.
                if (b.length()>0) propertyId = b.toString();
                // A value with no id before it and none earlier ends the parse.
                if (propertyId==null) break;

                // Handle the property tag
                String propertyValue = text.substring(k+1,m);
                if ( propertyId.equals("C") || propertyId.equals("GC") ){
                    propertyValue = SgfUtil.unescape(propertyValue);
                }
                else
                {
                    // Values other than C and GC are trimmed.
                    propertyValue = propertyValue.trim();

                    if       ( propertyId.equals("B") )
                {
                    int x = SgfUtil.getStartX(propertyValue);
                    move = true;
                    black = true;
                    color = Color.WHITE;
                    boolean isPass = ( propertyValue.length() == 0 );
                    // An empty value, or an x at or beyond the board size when a game is known, is
                    // stored as a pass with point -1,-1.
                    if ( game != null && ( isPass ||  x >= game.getBoardSize() ||  x >= game.getBoardSize() )) isPass = true;
                    pointX = ( isPass ? -1 :x );
                    pointY = ( isPass ? -1: SgfUtil.getStartY(propertyValue) );
                }
                else if  ( propertyId.equals("W") )
                {
                    int x = SgfUtil.getStartX(propertyValue);
                    move = true;
                    black = false;
                    color = Color.BLACK;
                    boolean isPass = ( propertyValue.length() == 0);
                    if ( game != null && ( isPass ||  x >= game.getBoardSize() ||  x >= game.getBoardSize() )) isPass = true;
                    pointX = (isPass ? -1 : x);
                    pointY = (isPass ? -1 : SgfUtil.getStartY(propertyValue));
                }
                else if  ( propertyId.equals("PL") )
                {
                    color = ( propertyValue.equalsIgnoreCase("B") ? Color.BLACK :
                            ( propertyValue.equalsIgnoreCase("W") ? Color.WHITE : Color.UNDECIDED ) );
                }

                else if  ( propertyId.equals("M") ) propertyId = "TR";

                else if ( propertyId.equals("L") ) {
                    // Convert L tag to an LB tag with a generated label
                    propertyValue = String.format("%s:%c", propertyValue, labelIndex);
                    // Each L value becomes an LB value with the next letter. The first "dd"
                    // becomes "dd:A", and labelIndex moves to 'B'.
                    ++labelIndex; propertyId = "LB";
                }
                else if ( propertyId.equals("LB") ) {
                    // After any L value, later LB values also get the current letter added, so
                    // after one L, "ee:X" becomes "ee:X:B".
                    if (labelIndex>'A') {
                        propertyValue = String.format("%s:%c", propertyValue, labelIndex);
                        ++labelIndex;
                    }
                }
                }

                // Create a new entry if the key was specified.
                if ( b.length()!=0){

                    // A key seen for the first time gets a new list seeded with
                    // SgfUtil.defaultValues for that key. Continuation values reuse the current
                    // list.
                    propertyList = properties.get(propertyId);
                    if ( propertyList==null ){
                        List<String> defaultList = SgfUtil.defaultValues(propertyId);
                        propertyList = new ArrayList<String>(defaultList);
                        properties.put(propertyId,propertyList);
                    }
                }
                // Add the property value to the current list
                propertyList.add(propertyValue);

                // The next search starts just after the closing ']'.
                i = m + 1;
            }

        } catch (SgfException se){
            // There was a syntax error in the property list.  Just ignore it.
        }

    }

    // Construct with a single property.
    SgfNode(GameNavigator game, String propertyId, String value){
        this.game=game;
        // The map is set before setProperty so its parse call returns at once. setProperty then
        // builds the text.
        properties = new HashMap<>(1);
        setProperty(propertyId,value);
    }

    // Appends the node's text representation
    void appendTo(StringBuilder b){
        // Before any edit, this is the original range of the shared text. After an edit, it is the
        // rebuilt text.
        b.append(text, start, end);
    }

    /**
     * A pass is a move node whose x was stored as -1.
     */
    boolean isPass(){ parse(); return isMove() && getPointX() < 0 ;}

//////////////////  GETTERS /////////////////////

    List<String> getStones(){
        // Reads properties without parse, so the node must be parsed first. AE points are
        // included, so hasStone also matches a point listed under AE.
        List<String> list = new ArrayList<String>();
        List<String> listBlack = properties.get("AB");
        if (listBlack!=null) list.addAll(listBlack);
        List<String> listWhite = properties.get("AW");
        if (listWhite!=null) list.addAll(listWhite);
        List<String> listEmpty = properties.get("AE");
        if (listEmpty!=null) list.addAll(listEmpty);
        return list;
    }

    /**
     * Does the node have a stone at the given point?
     * @param i  x coordinate of the point
     * @param j  y coordinate of the point
     * @return    true if the stone is present
     */
    boolean hasStone(int i, int j){
        parse();
        // A move node matches only its own move point, whatever setup properties it has.
        if ( move ) return (pointX == i) && (pointY == j);
        String sgfCoord = SgfUtil.pointToSgf(i,j);
        List<String> stones = getStones();
        for(String s : stones) if (s.equals(sgfCoord)) return true;
        return false;
    }

    boolean isMove(){ parse(); return move; }
    boolean hasPrevious(){ return index>0; }
    public SgfNode firstChild(){return (children != null && !children.isEmpty()) ? children.get(0) : null;}
    /**
     * If there are children, an i outside the list makes get throw IndexOutOfBoundsException.
     */
    public SgfNode getChild(int i) { return (children != null && !children.isEmpty()) ? children.get(i) : null;}
    SgfNode nextSibling(){
        SgfNode parent = parent();
        // Uses this node's stored index in the parent. nextSiblingOf instead looks the node up
        // with indexOf.
        return parent==null ? null : parent.nextChildAt(index);
    }
    SgfNode nextSiblingOf(SgfNode node){int i = children.indexOf(node); return (i>=0 && i < children.size()-1) ? children.get(i+1) : null;}
    private SgfNode nextChildAt(int i){ return i < children.size()-1 ? children.get(i+1) : null; }
    private SgfNode childBefore(int i){ return i>0 ? children.get(i-1) : null; }
    SgfNode parent(){ return parent; }
    SgfNode previousSibling(){
        SgfNode parent = parent();
        return parent==null ? null : parent.childBefore(this.index);
    }
    Iterator<Map.Entry<String,List<String>>> propertyIterator(){
        parse(); return properties.entrySet().iterator();
    }
    void refresh(){ rebuildText(); }

    List<SgfNode> getChildren() { return children; }
    int getPointX(){ parse(); return pointX; }
    int getPointY(){ parse(); return pointY; }
    Color getColor(){ parse(); return color; }
    int getIndex(){ return index; }
    boolean isBlack(){ parse(); return black; }

//////////////////  SETTERS //////////////////

    void setProperty(String key, String value){
        parse();
        // Replaces every earlier value of the key with this one value. B, W and PL also update the
        // cached move and color fields.
        List<String> list = new ArrayList<String>(1);
        list.add(value);
        properties.put(key,list);

        switch (key) {
            case "PL":
                color = ( value.equalsIgnoreCase("B") ? Color.BLACK :
                        ( value.equalsIgnoreCase("W") ? Color.WHITE : Color.UNDECIDED ) );
                break;
            case "W":
                move = true; black = false; color = Color.BLACK;
                pointX = SgfUtil.getStartX(value); pointY = SgfUtil.getStartY(value);
                break;
            case "B":
                move = true; black = true; color = Color.WHITE;
                pointX = SgfUtil.getStartX(value); pointY = SgfUtil.getStartY(value);
                break;
        }
        rebuildText();
    }

    void addProperty(String key, String value){
        parse();
        List<String> list = properties.get(key);
        if (list == null) {
            list = new ArrayList<String>(5);
            list.add(value); properties.put(key,list);
        } else {
            // Adding a value the key already holds does nothing, and the text is not rebuilt.
            for(String s : list) if (s.equals(value)) return;
            list.add(value);
        }
        rebuildText();
    }

    /**
     * The lists in the map are never left empty, because the removals drop a key when its list
     * empties.
     */
    String firstValue(String s){ parse(); List<String> list = properties.get(s); return list == null ? null : list.get(0); }

    /**
     * Neither territory method rebuilds the text, so appendTo shows the change only after refresh.
     */
    void clearTerritory(){ properties.remove("TB"); properties.remove("TW"); }

    void addTerritory(boolean blackTerritory, int pointX, int pointY){ // presume that the territory is not already there and valid
        parse();
        String key = blackTerritory ? "TB" : "TW";
        String value = SgfUtil.pointToSgf(pointX,pointY);
        List<String> list = properties.get(key);
        if (list == null) {
            list = new ArrayList<String>(32); properties.put(key,list);
        }
        list.add(value);
    }

    void replaceStone(int fromX, int fromY, int toX, int toY){
        parse();
        // A move node moves its own B or W point. A setup node changes the first AB, AW or AE
        // value equal to the from point.
        if (move){
            setProperty(black ? "B" : "W",SgfUtil.pointToSgf(toX,toY));
        } else {
            String sgfCoord = SgfUtil.pointToSgf(fromX,fromY);
            for(Map.Entry<String,List<String>> entry : properties.entrySet()){
                String key = entry.getKey();
                if ( key.equals("AB") || key.equals("AW") || key.equals("AE") ){
                    for (int i = 0; i < entry.getValue().size(); ++i) {
                        if (entry.getValue().get(i).equals(sgfCoord)) {
                            entry.getValue().set(i, SgfUtil.pointToSgf(toX, toY));
                            rebuildText();
                            return;
                        }
                    }
                }
            }
        }
    }

    void removeValueByPrefix(String propertyKey, String value, int prefixLength){
        List<String> list = properties.get(propertyKey);
        if ( list == null  ) { return; }

        // Remove the first matching value. With a positive prefix length only the first
        // prefixLength characters are compared, otherwise the whole value must match.
        for( int i = 0 ; i < list.size() ; ++i  ){
            // With prefixLength 2, "dd:A" matches a given "dd:X".
            if ( (prefixLength <= 0 && list.get(i).equals(value)) || (prefixLength > 0 && list.get(i).substring(0,prefixLength).equals(value.substring(0,prefixLength))) )
            {
                list.remove(i);
                if ( list.size()==0 ) properties.remove(propertyKey);
                rebuildText();
                return;
            }
        }
    }

    void removeValue(String s, String v){ removeValueByPrefix(s,v,0); }

    void removeChild(SgfNode node){
        // The removed node is cut off from the tree. It loses its parent and its whole child list.
        node.parent=null;   // Detach the whole subtree.
        node.children = null;
        int i = children.indexOf(node);
        // Later siblings move down by one. Removing index 1 of four children changes the old
        // indices 2 and 3 to 1 and 2.
        for ( int j = i+1; j < children.size(); ++j ){
            children.get(j).index--;
        }
        children.remove(node);
        if (children.isEmpty()) children = null;
    }

    void removeStone(String sgfCoord ){
        // At most one value is removed. AB is tried first, then AW, then AE.
        if (removeOne("AB",sgfCoord)) return;
        if (removeOne("AW",sgfCoord)) return;
        removeOne("AE",sgfCoord);
    }

    void moveChildToFront(int i){
        SgfNode n = children.remove(i); children.add(0,n);
        // Only positions 0..i change. With i = 2, [a,b,c,d] becomes [c,a,b,d], and c, a and b get
        // indices 0, 1 and 2.
        for ( int j = 0 ; j<=i; ++j )  children.get(j).index = j;
    }

    Iterator<Map.Entry<String,List<String>>> nextEntry(Iterator<Map.Entry<String,List<String>>> it, EntryHolder holder){
        // Returns the same iterator after filling the holder, or null at the end, so callers loop
        // until null.
        if (!it.hasNext()) return null;
        Map.Entry<String,List<String>> entry = it.next();
        holder.key = entry.getKey(); holder.values = entry.getValue();
        return it;
    }
    static class EntryHolder { String key; List<String> values = new ArrayList<String>(); }

    SgfNode( GameNavigator game, String value ){
        this.game=game;
        // The whole string is the node's range.
        text = value;
        start = 0;
        end = text.length();
    }

    /**
     * Adds an existing SgfNode under this branch
     */
    SgfNode addChild(SgfNode newNode){
        if (children == null) children = new ArrayList<SgfNode>(1);
        children.add(newNode);
        // The new child's index is its position at the end of the list.
        newNode.parent=this; newNode.index = children.size()-1;
        return newNode;
    }

    public enum Color { UNDECIDED, BLACK, WHITE }
}
