/*
 * Polls a CGI URL built from applet parameters, turns the change in each returned counter into a
 * rate and paints the rates as text on an off-screen image. init reads all parameters, and start
 * launches a worker thread. Its run calls get_data, updates the shared Front, Show_Data and W_Time
 * arrays, then calls repaint, and paint redraws the whole image from that state through
 * create_graphic. When RealTime_f is false the thread fetches once and ends; otherwise it sleeps
 * EventTime seconds between fetches until stop clears the thread reference. The type value read
 * from the server chooses between a two-value layout and a single Stream layout.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class RTAppletPolicy extends Applet implements Runnable {

    boolean RealTime_f;					/*連続時間的処理を行う場合のフラグ*/

    /**
     * A missing parameter counts as true; any present value other than exactly "true" gives false.
     */
    public boolean returnBoolean(String paramName_){
	String param;
	param = getParameter(paramName_);
	if((param == null) || param.equals("true")){
	    return true;
	} else {
	    return false;
	}
    }

    public String returnStr(String paramName_, String defaultValue_){
	String param;
	param = getParameter(paramName_);
	if(param == null){
	    return defaultValue_;
	} else {
	    return param;
	}
    }

    /**
     * Parses "style,size": the style token is upper-cased, so "bi,12" gives a bold italic 12-point
     * font, while unknown styles such as "N" give plain. The size defaults to 10, and the family
     * comes from getName().
     */
    public Font returnFont(String param_) {
	String fontSize, fontName;
	Font returnFont;
	fontName = getName();
	fontSize = "10";
	tmp = new StringTokenizer(param_,",");
	if(tmp.hasMoreTokens()){
	    param_ = tmp.nextToken();
	    param_ = param_.toUpperCase();
	}
	if(tmp.hasMoreTokens()){
	    fontSize = tmp.nextToken();
	}
	if(param_.equals("B")){
	    returnFont = new Font(fontName, Font.BOLD, Integer.parseInt(fontSize));
	} else if(param_.equals("I")){
	    returnFont = new Font(fontName, Font.ITALIC, Integer.parseInt(fontSize));
	} else if(param_.equals("BI") || param_.equals("IB")){
	    returnFont = new Font(fontName, Font.BOLD + Font.ITALIC, Integer.parseInt(fontSize));   
	} else {
	    returnFont = new Font(fontName, Font.PLAIN, Integer.parseInt(fontSize));
	}
	return returnFont;
    }

    /*!===============================================
      @method   return_templete ()
      @discussion 	パケットレートを単位（K，M）付きの文字列に整形する
      @param　パケットレート
      @result	整形した文字列
      =================================================
      */
    public String return_templete(float rate){  
	String target;
	target = null;
	// Scales by the integer in Unit[Unit_Multiplier] before choosing the plain, K (1024) or M
	// (1048576) range. Each branch rounds to two decimals by adding 0.5 to the value times 100 and
	// truncating, so 1536 becomes "1.5 K".
	rate = rate * Integer.parseInt(Unit[Unit_Multiplier],10);		
	if(rate < 1024){
	    target = String.valueOf( (int)(rate * 100 + 0.5F) / 100.0F ) + " ";
	} else if(rate >= 1024 && rate < 1048576){
	    target = String.valueOf( (int)(( rate / 1024) * 100 + 0.5F) / 100.0F ) + " K";
	} else if(rate >= 1048576 && rate < 68719476736L){
	    target = String.valueOf( (int)(( rate / 1024 / 1024) * 100 + 0.5F) / 100.0F ) + " M";
	}	 
	return target;
    }

    /**
     * Unit[Unit_Multiplier] holds the multiplier text and Unit[Unit_Text] the unit label, both
     * split from one "multiplier|label" parameter in init.
     */
    String  conn_URL,		/*アノットプログラムのURL*/
	Show_String,		/*表示データ格納用文字列*/
	tmp_str,		/*表示データ整形用*/
	Text[],			/*表示用抽出数分の文字配列*/
	TextStyle,			/*項目の文字フォントサイズ記録*/
	MainText,			/*左端の項目表示用文字列*/
	Unit[];		
    Color 	BGColor,		/*背景色*/
	BarColor[],		/*バークラフの塗色*/
	DataBGColor,		/*レート値の背景色*/
	MainTextColor,		/*左端の項目の色*/
	TextBGColor;		/*項目の背景色*/

    byte    Unit_Multiplier = 0,
	Unit_Text = 1;

    /**
     * W_Time[0] is the time of the previous sample and W_Time[1] the time just read; Front holds
     * the previous counters and Data the current ones.
     */
    long 	MaxHeight,		/*バークラフ表示の最大値										*/
	Front[],			/*前回受信したデータ											*/
	Data[],				/*今回受信したデータ											*/
	W_Time[];			/*前回と今回のデータの受信時刻									*/

    float Show_Data[];		/*表示用パケットレート格納用										*/

    int    EventTime,			/*イベントの発生間隔時間			*/
	Range,				/*バークラフの表示範囲							*/
	DataNum,			/*ステータスの抽出データ数						*/
	Width,				/*クライアントエリアの幅と高さ					*/
	Height,
	InWidth,			/*文字列表示領域									*/
	InHeight,
	TextWidth,			/*文字列表示領域									*/
	TextHeight,
	index,
	slot;

    int	type;						/*機能の種類*/

    FontMetrics LFont;

    StringTokenizer tmp;	/*文字列のセパレート用*/

    Image GraphImage;
    Graphics gg;
    Thread threadpard;

    void do_delay(int timeint){
	try{
	    Thread.sleep(timeint);
	}catch(InterruptedException e){
	}
    }

    public void init(){
	threadpard = null;
	Width = size().width;					//クライアントエリアの幅と高さ
	Height = size().height;

	InWidth =  TextWidth = Width - 10;		//表示領域とバー最大表示領域	
	// The division comes first, so a height of 50 gives 30 for InHeight and 50 - 30 - 13 = 7 for
	// TextHeight.
	InHeight = Height / 10 * 6;
	TextHeight = Height - InHeight - 13;	//文字列の表示領域高さ
	RealTime_f = returnBoolean("RealTime");
	// Colour parameters are hex RGB without a prefix, so "c5ebdf" is parsed in base 16.
	BGColor = new Color(Integer.parseInt(returnStr("BGColor","ffffff"),16));

	DataBGColor = new Color(Integer.parseInt(returnStr("DataBGColor","c5ebdf"),16));
	DataNum = Integer.parseInt(returnStr("DataNum","1"));
	Data = new long[DataNum];
	Front = new long[DataNum];
	W_Time = new long[2];

	BarColor = new Color[DataNum]; 
	// type is assigned only in get_data, so here it normally still holds its default 0, and every
	// BarColor and Text entry is read from parameters.
	if(type != 3 && type <= 4){
	    for( index = 0; index < DataNum; index++ ) {
		BarColor[index] = new Color(Integer.parseInt(returnStr("BarColor" + index,"ffffff"),16));
	    }
	} else {
	    BarColor[0] = new Color(Integer.parseInt(returnStr("BarColor0","ffffff"),16));
	}
	TextBGColor = new Color(Integer.parseInt(returnStr("TextBGColor","b3d8fd"),16));
	TextStyle = returnStr("TextStyle","N,10");

	Text = new String[DataNum];

	if(type != 3 && type <= 4){
	    for( index = 0; index < DataNum; index++ ) {
		Text[index] = returnStr("Text" + index,"TEST");
	    }
	} else {
	    for( index = 0; index < DataNum; index++ ) {
		if(index == 0){
		    Text[index] = "Stream ";
		} else {
		    Text[index] = "Packets ";
		}
	    }
	}
	MainTextColor = new Color(Integer.parseInt(returnStr("MainTextColor","ffffff"),16));
	MainText = returnStr("MainText","TEST");

	Unit = new String[2];
	// The default "1|B/sec" yields multiplier "1" and label "B/sec"; a missing part leaves that
	// slot null.
	tmp = new StringTokenizer(returnStr("Unit","1|B/sec"),"|");
	if(tmp.hasMoreTokens()){
	    Unit[Unit_Multiplier] = tmp.nextToken();
	}
	if(tmp.hasMoreTokens()){
	    Unit[Unit_Text] = tmp.nextToken();
	}

	Range = InWidth - 2;
	Show_Data = new float[DataNum];

	EventTime = Integer.parseInt(returnStr("EventTime","3"), 10);
	// conn_URL is built once here and reused by every fetch in get_data.
	conn_URL = returnStr("URL","XXXX") + "/cgi-bin/" +  returnStr("Label","realtimePolicy") + "?policy=" +  returnStr("Policy","XXXX") + "&sip=" +  returnStr("Source","XXXX") + "&dip=" +  returnStr("Destination","XXXX"); 
	setBackground(BGColor);
    }

    public void create_graphic() {
	int textLeft, margin; 
	textLeft = 4;
	margin = 7;
	// The image is rebuilt on every paint, and the text background fills all of it.
	GraphImage = createImage(Width,Height);				//イメージの定義

	gg = GraphImage.getGraphics();
	LFont = gg.getFontMetrics();	 				//文字列の幅の割り出す

	gg.setColor(TextBGColor);					//描画色（文字表示領域の背景）
	gg.fillRect(0,0,Width-1,Height-1);				//文字表示領域

	gg.setFont(returnFont(TextStyle));		//文字フォント，サイズ記録
	LFont = gg.getFontMetrics();	 				//文字列の幅の割り出す
	tmp_str = "  ";

	int startObject = margin + LFont.stringWidth(MainText);			//レート値の表示開始点
	int EndObject;
	EndObject = TextHeight + LFont.getHeight();
	// The baseline is the margin of 7 plus half of TextHeight plus the font height.
	int startYpoint = margin + EndObject / 2;				//文字列のY座標
	gg.setColor(MainTextColor);
	gg.drawString(MainText,textLeft,startYpoint);			//左端の項目列

	gg.setColor(BarColor[0]);
    
	// For type 3 or above 4, the labels are forced to "Stream " and "Packets ", and only the first
	// value is drawn.
	if(type == 3 || type > 4){
	    for( index = 0; index < DataNum; index++ ) {
		if(index == 0){
		    Text[index] = "Stream ";
		} else {
		    Text[index] = "Packets ";
		}
	    }
	    Show_String = Text[0] + return_templete(Show_Data[0]) + Unit[Unit_Text];
	    gg.drawString(Show_String,startObject,startYpoint);
	} else {
	    Show_String = Text[0] + return_templete(Show_Data[0]) + Unit[Unit_Text];
	    gg.drawString(Show_String,startObject,startYpoint);
	    if(DataNum < 2){
		return;
	    }
	    // The second value starts after the first string plus the width of two spaces.
	    int point = startObject + LFont.stringWidth(Show_String) + LFont.stringWidth(tmp_str);
	    gg.setColor(BarColor[1]);
	    Show_String = Text[1] + return_templete(Show_Data[1]) + Unit[Unit_Text];
	    gg.drawString(Show_String,point,startYpoint);
	}
    }

    public void paint(Graphics g) {
	create_graphic();						//文字列表示領域
	g.drawImage(GraphImage,0,0,this);
    }

    public void start(){
	ALive_f = true;
	if(threadpard == null){
	    threadpard = new Thread(this);
	    threadpard.start();
	}
    }

    public void stop(){
	ALive_f = false;
	if(threadpard != null){
	    threadpard.interrupt();
	    threadpard = null;
	}
    }

    public void again(){
	if(!ALive_f){
	    ALive_f = true;
	}
    }

    /**
     * Calls paint directly, skipping the background clear that Component.update does, so no blank
     * frame shows between images.
     */
    public void update(Graphics g)
    {
	paint(g);
    }

    boolean ALive_f = true;

    public void run(){
	// The loop ends when stop clears threadpard or ALive_f, or after one pass when RealTime_f is
	// false.
	for(boolean MF = true ; MF && ALive_f && threadpard == Thread.currentThread(); ){
	    get_data();
	    for( slot = 0; slot < DataNum; slot++ ) {
		// A counter that went backwards, or one with no previous sample, shows 0.
		if((Front[slot] > Data[slot]) || (Front[slot] == 0)){
		    Show_Data[slot] = 0;
		} else {
		    // The rate is the counter delta over the time delta divided by 1024. For example,
		    // Front 1000 and Data 5096 with times 2048 then 4096 give 4096 / 2 = 2048. If the time
		    // did not advance, the divisor is 1.
		    Show_Data[slot] = (float)(Data[slot] - Front[slot]) / (W_Time[0] < W_Time[1] ? (float)(W_Time[1] - W_Time[0]) / 1024 : 1);
		}
		Front[slot] = Data[slot];
	    }
	    W_Time[0] =  W_Time[1];
	    repaint();
	    if(RealTime_f){
		do_delay(EventTime*1000);
	    } else {
		MF = false;
	    }
	}
    }

    public void get_data() {
	URL conn;
	BufferedReader in = null;
	String line, line1, line2;
	line = null;
	try {
	    conn =  new URL(conn_URL);
	} catch(MalformedURLException e) {
	    clear_data();
	    return;
	}
	try {
	    in = new BufferedReader(new InputStreamReader(conn.openStream()));
	    // The first line holds space-separated counters, one per DataNum; missing ones become 0
	    // and extras are ignored. The second line holds a timestamp, and the third the type, which
	    // is -1 when blank. A missing second or third line keeps the previous W_Time[1] or type.
	    if((line = in.readLine()) != null){
		tmp = new StringTokenizer(line, " ");
		for( index = 0; index < DataNum; index++ ) {
		    if (tmp.hasMoreTokens()){
			Data[index] = Long.parseLong(tmp.nextToken());
		    } else {
			Data[index] = 0;
		    }
		}
		if((line1 = in.readLine()) != null){
		    tmp = new StringTokenizer(line1, " ");
		    if (tmp.hasMoreTokens()){
			W_Time[1] = Long.parseLong(tmp.nextToken());
		    } else {
			W_Time[1] = 0;
		    }
		}
		if((line2 = in.readLine()) != null){
		    tmp = new StringTokenizer(line2, " ");
		    if (tmp.hasMoreTokens()){
			type = Integer.parseInt(tmp.nextToken());
		    } else {
			type = -1;
		    }
		}
		in.close();
	    } else {
		clear_data();
		in.close();
	    }
	} catch (IOException | NumberFormatException e) {
	    // Any failure zeroes only Data. Because Front is then above Data, the next rate is 0, and
	    // Front becomes 0, so the following sample also shows 0.
	    clear_data();
	} 
    }

    public void clear_data() {
	for( index = 0; index < DataNum; index++ ) {
	    Data[index] = 0;
	}
    }

    /**
     * Only exactly "true" enables repeated polling; this does not start a thread itself.
     */
    public void RealTime(String parameterStr_){
	if(parameterStr_.equals("true")){
	    RealTime_f = true;
	}else{
	    RealTime_f = false;
	}
    }

    /**
     * Sets the flag only; a thread that has already ended is not restarted.
     */
    public void check(){
	ALive_f = true;
    }

}
