package com.dradeto.android.mobile;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int slide_in_left=0x7f040000;
        public static final int slide_in_right=0x7f040001;
        public static final int slide_out_left=0x7f040002;
        public static final int slide_out_right=0x7f040003;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int Black=0x7f050000;
        public static final int actionbar_background_start=0x7f050002;
        public static final int actionbar_title=0x7f050001;
        public static final int custom_theme_color=0x7f050003;
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int arrow_left=0x7f020001;
        public static final int arrow_right=0x7f020002;
        public static final int expander_ic_minimized=0x7f020003;
        public static final int fiche=0x7f020004;
        public static final int globe=0x7f020005;
        public static final int gps=0x7f020006;
        public static final int home=0x7f020007;
        public static final int honfleur1=0x7f020008;
        public static final int honfleur2=0x7f020009;
        public static final int ic_launcher=0x7f02000a;
        public static final int icon_agenda=0x7f02000b;
        public static final int icon_decouvrir=0x7f02000c;
        public static final int icon_hebergements=0x7f02000d;
        public static final int icon_home=0x7f02000e;
        public static final int icon_informer=0x7f02000f;
        public static final int icon_randonnees=0x7f020010;
        public static final int icon_restaurants=0x7f020011;
        public static final int icon_text_align_justify=0x7f020012;
        public static final int icone_dradeto=0x7f020013;
        public static final int kglossy=0x7f020014;
        public static final int krea3credits=0x7f020015;
        public static final int location=0x7f020016;
        public static final int mail=0x7f020017;
        public static final int map_bubble_background=0x7f020018;
        public static final int marker=0x7f020019;
        public static final int navigation=0x7f02001a;
        public static final int othonfleur=0x7f02001b;
        public static final int phone=0x7f02001c;
        public static final int rangerstation=0x7f02001d;
        public static final int refresh=0x7f02001e;
        public static final int scales=0x7f02001f;
    }
    public static final class id {
        public static final int GalleryLayout=0x7f0a0009;
        public static final int GalleryLeft=0x7f0a000c;
        public static final int GalleryRight=0x7f0a000d;
        public static final int Page1=0x7f0a001d;
        public static final int button2=0x7f0a0004;
        public static final int button3=0x7f0a0007;
        public static final int icon=0x7f0a002a;
        public static final int icontext=0x7f0a002b;
        public static final int imageButton1=0x7f0a0000;
        public static final int imageButton10=0x7f0a001e;
        public static final int imageButton2=0x7f0a0011;
        public static final int imageButton3=0x7f0a0012;
        public static final int imageButton4=0x7f0a0015;
        public static final int imageButton5=0x7f0a0016;
        public static final int imageButton6=0x7f0a0017;
        public static final int imageButton7=0x7f0a0029;
        public static final int imageButton8=0x7f0a0024;
        public static final int imageButton9=0x7f0a0025;
        public static final int imageView1=0x7f0a0008;
        public static final int imageView2=0x7f0a000e;
        public static final int linearLayout1=0x7f0a0002;
        public static final int linearLayout2=0x7f0a0013;
        public static final int linearLayout3=0x7f0a0014;
        public static final int linearLayout4=0x7f0a0018;
        public static final int listView1=0x7f0a000f;
        public static final int loading=0x7f0a000b;
        public static final int mapview=0x7f0a001f;
        public static final int progressBar1=0x7f0a0026;
        public static final int relativeLayout1=0x7f0a001b;
        public static final int tableLayout1=0x7f0a0028;
        public static final int tag_disclsure_button=0x7f0a0023;
        public static final int tag_imageview=0x7f0a0020;
        public static final int tag_last_seen_textview=0x7f0a0022;
        public static final int tag_title_textview=0x7f0a0021;
        public static final int textView0=0x7f0a0010;
        public static final int textView1=0x7f0a0001;
        public static final int textView2=0x7f0a0003;
        public static final int textView3=0x7f0a0005;
        public static final int textView4=0x7f0a0006;
        public static final int textView5=0x7f0a0019;
        public static final int textView6=0x7f0a001a;
        public static final int textView7=0x7f0a001c;
        public static final int viewpager=0x7f0a000a;
        public static final int webView1=0x7f0a0027;
    }
    public static final class integer {
        public static final int cache_arborescence=0x7f060000;
        public static final int cache_fiche=0x7f060001;
        public static final int cache_images=0x7f060002;
    }
    public static final class layout {
        public static final int credits=0x7f030000;
        public static final int gallery=0x7f030001;
        public static final int itemsimple=0x7f030002;
        public static final int listview=0x7f030003;
        public static final int main=0x7f030004;
        public static final int map=0x7f030005;
        public static final int map_bubble=0x7f030006;
        public static final int page=0x7f030007;
        public static final int rando=0x7f030008;
    }
    public static final class menu {
        public static final int menu=0x7f090000;
    }
    public static final class string {
        public static final int Agenda=0x7f070014;
        public static final int CGU=0x7f07001d;
        public static final int Carto=0x7f07000c;
        public static final int Chargement=0x7f07000f;
        public static final int Copyright=0x7f07001a;
        public static final int Credits=0x7f07001c;
        public static final int Decouvrir=0x7f070017;
        public static final int Email=0x7f070011;
        public static final int Fiche=0x7f070007;
        public static final int Fleche=0x7f07000b;
        public static final int Hebergements=0x7f070015;
        public static final int Home=0x7f070005;
        public static final int Image=0x7f070013;
        public static final int ImageBubble=0x7f070009;
        public static final int ImageZoom=0x7f07000e;
        public static final int Menu=0x7f07000d;
        public static final int Navigation=0x7f070008;
        public static final int Randonnees=0x7f070019;
        public static final int Restaurants=0x7f070016;
        public static final int SDCARDDIR=0x7f070001;
        public static final int Sinformer=0x7f070018;
        public static final int Soustitre=0x7f07000a;
        public static final int Tel=0x7f070010;
        public static final int Title=0x7f070006;
        public static final int Web=0x7f070012;
        public static final int app_name=0x7f070000;
        public static final int arborescence_path=0x7f070003;
        public static final int json_dir=0x7f070004;
        public static final int dradeto=0x7f07001b;
        public static final int website=0x7f070002;
    }
    public static final class style {
        public static final int Theme_NoTitleBar_Fullscreen_White=0x7f080000;
        public static final int Theme_NoTitleBar_Fullscreen_White_Start=0x7f080001;
    }
}
