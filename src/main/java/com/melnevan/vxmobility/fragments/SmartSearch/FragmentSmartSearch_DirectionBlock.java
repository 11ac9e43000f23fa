/*
 * A search-filter panel that lets the user pick directions on a 3x3 grid and colors on a second
 * 3x3 grid, each cell an ImageButton whose border drawable marks it as selected. onCreateView
 * inflates the layout and keeps its root in selfView, and onActivityCreated then finds every
 * button in that root and wires its click listener, so that order is required. Each listener flips
 * a 0/1 int flag and swaps the button background, and get_directions and get_colors turn those
 * flags into comma-separated strings for whoever holds the fragment. The center direction cell
 * acts as "all" and is kept exclusive with the eight specific directions, with check_all_dir
 * restoring it when the last direction is cleared.
 */
package com.melnevan.vxmobility.fragments.SmartSearch;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;

/**
 * Selection lives only in the int fields below, not in the buttons, so the backgrounds and the
 * flags must be changed together in every listener or the strings returned to callers will
 * disagree with what the screen shows.
 */
public class FragmentSmartSearch_DirectionBlock extends Fragment {
        /**
         * Root view saved by onCreateView. It stays null until then, and onActivityCreated calls
         * findViewById on it, so that method depends on onCreateView having run first.
         */
        private View selfView;

        /**
         * The eight direction buttons sit around the edge of the direction grid, matched by ids of
         * the form dir_lineN_colM, and the ninth button (btn_dir_all) takes the center cell.
         */
        private ImageButton btn_dir_up;
        private ImageButton btn_dir_down;
        private ImageButton btn_dir_right;
        private ImageButton btn_dir_left;
        private ImageButton btn_dir_up_left;
        private ImageButton btn_dir_up_right;
        private ImageButton btn_dir_down_left;
        private ImageButton btn_dir_down_right;
        private ImageButton btn_dir_all;

        //Cada una a su estado: 0 para desmarcado y 1 para marcado. Nos permite saber si alguna está marcada
        private int sel_btn_dir_up = 0;
        private int sel_btn_dir_down = 0;
        private int sel_btn_dir_right = 0;
        private int sel_btn_dir_left = 0;
        private int sel_btn_dir_up_left = 0;
        private int sel_btn_dir_up_right = 0;
        private int sel_btn_dir_down_left = 0;
        private int sel_btn_dir_down_right = 0;
        /**
         * Flag for the center "all" cell. get_directions never reads it, so while "all" is chosen
         * with no specific direction the direction string is empty.
         */
        private int sel_btn_dir_all = 0;

        /**
         * Color buttons fill the second 3x3 grid by ids color_lineN_colM. There is no "all" cell
         * here, so each color toggles on its own with no link to the others.
         */
        private ImageButton btn_color_red;
        private ImageButton btn_color_blue;
        private ImageButton btn_color_black;
        private ImageButton btn_color_orange;
        private ImageButton btn_color_purple;
        private ImageButton btn_color_gray;
        private ImageButton btn_color_yellow;
        private ImageButton btn_color_green;
        private ImageButton btn_color_white;

        /**
         * Same 0/1 convention as the direction flags. Nothing else reads or resets these except
         * their own listener and get_colors.
         */
        private int sel_btn_color_red = 0;
        private int sel_btn_color_blue = 0;
        private int sel_btn_color_black = 0;
        private int sel_btn_color_orange = 0;
        private int sel_btn_color_purple = 0;
        private int sel_btn_color_gray = 0;
        private int sel_btn_color_yellow = 0;
        private int sel_btn_color_green = 0;
        private int sel_btn_color_white = 0;

        /**
         * Builds the direction filter from the eight flags in grid order, top row to bottom and
         * left to right within a row, so each code equals (line-1)*3+col of the button's id.
         * Up-left (line1_col1) gives 1 and down (line3_col2) gives 8, and code 5, the center "all"
         * cell, is never emitted. For example, with up-left and down selected the loop yields
         * "1,8," and the trim below returns "1,8".
         */
        public String get_directions(){
            String directions = "";
            if(sel_btn_dir_up_left == 1){directions = directions + "1,";}
            if(sel_btn_dir_up == 1){directions = directions + "2,";}
            if(sel_btn_dir_up_right == 1){directions = directions + "3,";}
            if(sel_btn_dir_left == 1){directions = directions + "4,";}
            if(sel_btn_dir_right == 1){directions = directions + "6,";}
            if(sel_btn_dir_down_left == 1){directions = directions + "7,";}
            if(sel_btn_dir_down == 1){directions = directions + "8,";}
            if(sel_btn_dir_down_right == 1){directions = directions + "9,";}
            // Every appended code ends with a comma, so the last character is cut off. With
            // nothing selected the string stays "" and the length test skips the substring call,
            // which would otherwise be handed an index of -1.
            if (directions != null && directions.length() > 0 && directions.charAt(directions.length() - 1) == ',') {
                directions = directions.substring(0, directions.length() - 1);
            }
            return directions;
        }

        /**
         * Builds the color filter in grid order using fixed words. The purple button emits
         * "magenta" and the gray button emits "darkgray", so the words callers receive differ from
         * those two field names. For example, with red and white selected the result is
         * "red,white", and with none selected it is "".
         */
        public String get_colors(){
            String colors = "";
            if(sel_btn_color_red == 1) { colors = colors + "red,";}
            if(sel_btn_color_blue == 1){colors = colors + "blue,";}
            if(sel_btn_color_black == 1){colors = colors + "black,";}
            if(sel_btn_color_orange == 1){colors = colors + "orange,";}
            if(sel_btn_color_purple == 1){colors = colors + "magenta,";}
            if(sel_btn_color_gray == 1){colors = colors + "darkgray,";}
            if(sel_btn_color_yellow == 1){colors = colors + "yellow,";}
            if(sel_btn_color_green == 1){colors = colors + "green,";}
            if(sel_btn_color_white == 1){colors = colors + "white,";}
            // Same trailing-comma trim as in get_directions, and it is likewise skipped when no
            // color is selected.
            if (colors != null && colors.length() > 0 && colors.charAt(colors.length() - 1) == ',') {
                colors = colors.substring(0, colors.length() - 1);
            }
            return colors;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            super.onCreate(savedInstanceState);
            // Inflated with attachToRoot false because the fragment manager adds the returned view
            // to the container itself. The root is also kept in selfView for the lookups done
            // later in onActivityCreated.
            View view = inflater.inflate(R.layout.detail_fragment_smart_search_block_direction, container, false);
            selfView = view;

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Runs after onCreateView, so selfView is already set when the button lookups below
            // use it. Every listener is also attached here, so no button reacts to clicks before
            // this point.
            super.onActivityCreated(savedInstanceState);

            //Obtenemos objetos de dirección
            btn_dir_up = (ImageButton) selfView.findViewById(R.id.dir_line1_col2);
            btn_dir_down = (ImageButton) selfView.findViewById(R.id.dir_line3_col2);
            btn_dir_right = (ImageButton) selfView.findViewById(R.id.dir_line2_col3);
            btn_dir_left = (ImageButton)  selfView.findViewById(R.id.dir_line2_col1);
            btn_dir_up_left = (ImageButton) selfView.findViewById(R.id.dir_line1_col1) ;
            btn_dir_up_right = (ImageButton) selfView.findViewById(R.id.dir_line1_col3);
            btn_dir_down_left = (ImageButton) selfView.findViewById(R.id.dir_line3_col1);
            btn_dir_down_right = (ImageButton) selfView.findViewById(R.id.dir_line3_col3);
            btn_dir_all = (ImageButton) selfView.findViewById(R.id.dir_line2_col2);

            //Establecemos las imágenes y listeners para las direcciones

            //Up
            btn_dir_up.setBackgroundResource(R.drawable.imagebutton_noborder);
            //Down
            btn_dir_down.setBackgroundResource(R.drawable.imagebutton_noborder);
            //Right
            btn_dir_right.setBackgroundResource(R.drawable.imagebutton_noborder);
            //Left
            btn_dir_left.setBackgroundResource(R.drawable.imagebutton_noborder);
            //Up_Left
            btn_dir_up_left.setBackgroundResource(R.drawable.imagebutton_noborder);
           //Up_Right
            btn_dir_up_right.setBackgroundResource(R.drawable.imagebutton_noborder);;
            //Down_Left
           btn_dir_down_left.setBackgroundResource(R.drawable.imagebutton_noborder);
            //Down_Right
            btn_dir_down_right.setBackgroundResource(R.drawable.imagebutton_noborder);
            //All
            btn_dir_all.setBackgroundResource(R.drawable.imagebutton_border);

            // Each of the eight direction listeners follows the same pattern. Selecting a
            // direction borders it and clears "all", so specific directions and "all" are never
            // flagged together. Deselecting it removes its border and then calls check_all_dir,
            // which brings "all" back if no direction is left.
            btn_dir_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //si el estado anterior es 0 se cambia a 1 la imagen y su valor
                    if(sel_btn_dir_up == 0 ){
                        btn_dir_up.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_dir_up = 1;
                        //deseleccionamos el todos
                        btn_dir_all.setBackgroundResource(R.drawable.imagebutton_noborder);
                        // Clearing the "all" flag here is what lets get_directions' result stand
                        // for the specific choice. Without it, both the flag and some specific
                        // direction would read 1 at the same time.
                        sel_btn_dir_all = 0;
                    }else{
                        btn_dir_up.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_up = 0;
                        //verificar si alguna está seleccionada para saber si seleccionamos la de todos
                        check_all_dir();
                    }
                }
            });

            // Same select/deselect pattern as the up button, for the down cell (code 8 in
            // get_directions).
            btn_dir_down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_dir_down == 0 ){
                        btn_dir_down.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_dir_down = 1;
                        //deseleccionamos el todos
                        btn_dir_all.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_all = 0;
                    }else{
                        btn_dir_down.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_down = 0;
                        //verificar si alguna está seleccionada para saber si seleccionamos la de todos
                        check_all_dir();
                    }
                }
            });

            // Same pattern for the right cell (code 6).
            btn_dir_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_dir_right == 0 ){
                        btn_dir_right.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_dir_right = 1;
                        //deseleccionamos el todos
                        btn_dir_all.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_all = 0;
                    }else{
                        btn_dir_right.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_right = 0;
                        //verificar si alguna está seleccionada para saber si seleccionamos la de todos
                        check_all_dir();
                    }
                }
            });

            // Same pattern for the left cell (code 4).
            btn_dir_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_dir_left == 0 ){
                        btn_dir_left.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_dir_left = 1;
                        //deseleccionamos el todos
                        btn_dir_all.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_all = 0;
                    }else{
                        btn_dir_left.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_left = 0;
                        //verificar si alguna está seleccionada para saber si seleccionamos la de todos
                        check_all_dir();
                    }
                }
            });

            // Same pattern for the up-left cell (code 1).
            btn_dir_up_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_dir_up_left == 0 ){
                        btn_dir_up_left.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_dir_up_left = 1;
                        //deseleccionamos el todos
                        btn_dir_all.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_all = 0;
                    }else{
                        btn_dir_up_left.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_up_left = 0;
                        //verificar si alguna está seleccionada para saber si seleccionamos la de todos
                        check_all_dir();
                    }
                }
            });

            // Same pattern for the up-right cell (code 3).
            btn_dir_up_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_dir_up_right == 0 ){
                        btn_dir_up_right.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_dir_up_right = 1;
                        //deseleccionamos el todos
                        btn_dir_all.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_all = 0;
                    }else{
                        btn_dir_up_right.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_up_right = 0;
                        //verificar si alguna está seleccionada para saber si seleccionamos la de todos
                        check_all_dir();
                    }
                }
            });

            // Same pattern for the down-left cell (code 7).
            btn_dir_down_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_dir_down_left == 0 ){
                        btn_dir_down_left.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_dir_down_left = 1;
                        //deseleccionamos el todos
                        btn_dir_all.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_all = 0;
                    }else{
                        btn_dir_down_left.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_down_left = 0;
                        //verificar si alguna está seleccionada para saber si seleccionamos la de todos
                        check_all_dir();
                    }
                }
            });

            // Same pattern for the down-right cell (code 9).
            btn_dir_down_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_dir_down_right == 0 ){
                        btn_dir_down_right.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_dir_down_right = 1;
                        //deseleccionamos el todos
                        btn_dir_all.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_all = 0;
                    }else{
                        btn_dir_down_right.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_dir_down_right = 0;
                        //verificar si alguna está seleccionada para saber si seleccionamos la de todos
                        check_all_dir();
                    }
                }
            });

            // The "all" listener acts only when its flag is 0. A click while it is already
            // selected changes nothing, so "all" is turned off only by choosing a specific
            // direction.
            btn_dir_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_dir_all == 0 ){
                        btn_dir_all.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_dir_all = 1;
                        //deseleccionamos el resto
                        btn_dir_up.setBackgroundResource(R.drawable.imagebutton_noborder);
                        // Every specific direction loses its border so that the screen matches the
                        // flags reset just below.
                        btn_dir_down.setBackgroundResource(R.drawable.imagebutton_noborder);
                        btn_dir_right.setBackgroundResource(R.drawable.imagebutton_noborder);
                        btn_dir_left.setBackgroundResource(R.drawable.imagebutton_noborder);
                        btn_dir_up_left.setBackgroundResource(R.drawable.imagebutton_noborder);
                        btn_dir_up_right.setBackgroundResource(R.drawable.imagebutton_noborder);;
                        btn_dir_down_left.setBackgroundResource(R.drawable.imagebutton_noborder);
                        btn_dir_down_right.setBackgroundResource(R.drawable.imagebutton_noborder);

                        //Colocamos sus respectivos valores en sus estado a 0
                        sel_btn_dir_up = 0;
                        // With all eight flags at 0, get_directions returns "" while "all" is
                        // selected.
                        sel_btn_dir_up_left = 0;
                        sel_btn_dir_up_right = 0;
                        sel_btn_dir_down = 0;
                        sel_btn_dir_down_left = 0;
                        sel_btn_dir_down_right = 0;
                        sel_btn_dir_left = 0;
                        sel_btn_dir_right = 0;

                    }
                }
            });

            //Obtenemos los objetos de Color
            btn_color_red = (ImageButton)selfView.findViewById(R.id.color_line1_col1);
            // Colors are laid out row by row: red, blue, black on the first line, orange, purple,
            // gray on the second, and yellow, green, white on the third.
            btn_color_blue = (ImageButton)selfView.findViewById(R.id.color_line1_col2);
            btn_color_black = (ImageButton)selfView.findViewById(R.id.color_line1_col3);
            btn_color_orange = (ImageButton)selfView.findViewById(R.id.color_line2_col1);
            btn_color_purple = (ImageButton)selfView.findViewById(R.id.color_line2_col2);
            btn_color_gray = (ImageButton)selfView.findViewById(R.id.color_line2_col3);
            btn_color_yellow = (ImageButton)selfView.findViewById(R.id.color_line3_col1);
            btn_color_green = (ImageButton)selfView.findViewById(R.id.color_line3_col2);
            btn_color_white = (ImageButton)selfView.findViewById(R.id.color_line3_col3);

            // An unselected color shows a transparent color background rather than the noborder
            // drawable, which the direction cells use. The black button is the one exception and
            // gets the noborder drawable instead.
            btn_color_red.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
            btn_color_blue.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
            btn_color_black.setBackgroundResource(R.drawable.imagebutton_noborder);
            btn_color_orange.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
            btn_color_purple.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
            btn_color_gray.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
            btn_color_yellow.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
            btn_color_green.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
            btn_color_white.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));

            // Color listeners are independent toggles. Selecting puts on the border drawable, and
            // deselecting puts back the transparent background color, so no color affects another
            // and any mix, including none, is possible.
            btn_color_red.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_color_red==0){
                        btn_color_red.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_color_red = 1;
                    }else{
                        btn_color_red.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
                        sel_btn_color_red = 0;
                    }
                }
            });

            btn_color_blue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_color_blue==0){
                        btn_color_blue.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_color_blue = 1;
                    }else{
                        btn_color_blue.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
                        sel_btn_color_blue = 0;
                    }
                }
            });

            // Unlike the other colors, black goes back to the noborder drawable when deselected,
            // which matches how it was first drawn in onActivityCreated.
            btn_color_black.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_color_black==0){
                        btn_color_black.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_color_black = 1;
                    }else{
                        btn_color_black.setBackgroundResource(R.drawable.imagebutton_noborder);
                        sel_btn_color_black = 0;
                    }
                }
            });

            btn_color_orange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_color_orange==0){
                        btn_color_orange.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_color_orange = 1;
                    }else{
                        btn_color_orange.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
                        sel_btn_color_orange = 0;
                    }
                }
            });

            btn_color_purple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_color_purple==0){
                        btn_color_purple.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_color_purple = 1;
                    }else{
                        btn_color_purple.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
                        sel_btn_color_purple = 0;
                    }
                }
            });

            btn_color_gray.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_color_gray==0){
                        btn_color_gray.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_color_gray = 1;
                    }else{
                        btn_color_gray.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
                        sel_btn_color_gray = 0;
                    }
                }
            });

            btn_color_yellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_color_yellow==0){
                        btn_color_yellow.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_color_yellow = 1;
                    }else{
                        btn_color_yellow.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
                        sel_btn_color_yellow = 0;
                    }
                }
            });

            btn_color_green.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_color_green==0){
                        btn_color_green.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_color_green = 1;
                    }else{
                        btn_color_green.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
                        sel_btn_color_green = 0;
                    }
                }
            });

            btn_color_white.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sel_btn_color_white==0){
                        btn_color_white.setBackgroundResource(R.drawable.imagebutton_border);
                        sel_btn_color_white = 1;
                    }else{
                        btn_color_white.setBackgroundColor(getResources().getColor(R.color.mdtp_transparent_black));
                        sel_btn_color_white = 0;
                    }
                }
            });


        }

        /**
         * Called only from the deselect branches of the eight direction listeners. If every
         * specific flag is 0 it borders "all" and sets its flag. For example, with only up
         * selected, clicking up sets its flag to 0, this check finds all eight at 0 and selects
         * "all". If down were still selected, nothing would change.
         */
        void check_all_dir(){
            if(sel_btn_dir_down==0 && sel_btn_dir_down_left==0 && sel_btn_dir_down_right==0 &&
                    sel_btn_dir_left==0 && sel_btn_dir_right==0 && sel_btn_dir_up==0
                    && sel_btn_dir_up_left==0 && sel_btn_dir_up_right==0){
                btn_dir_all.setBackgroundResource(R.drawable.imagebutton_border);
                sel_btn_dir_all = 1;
            }
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            // Only logs the visibility change. Neither the selection flags nor the buttons are
            // touched here.
            Logger.e(false, "Fragment Smart", "BLOCK DIRECTION - setUserVisibleHint " + isVisibleToUser);
        }

        @Override
        public void onResume() {
            super.onResume();
            Logger.e(false, "Fragment Smart", "BLOCK DIRECTION - onResume");
            // Locks the host activity to portrait each time this fragment resumes, so the two
            // grids are always laid out in portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        /**
         * These overrides only call the superclass and add no behavior. The selection flags are
         * not saved anywhere, so they exist only for the lifetime of this fragment instance.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

}
