/*
 * Defines integer command codes as static constants, along with EQ, repeat, file-type and option
 * values and two helpers that split a command into bytes. Each command is written as 0xHHLL, so
 * COMMAND_HI returns HH and COMMAND_LO returns LL; for example, 0x0503 gives 0x05 and 0x03.
 * Several names share one value, so code mapping a value back to a name cannot tell them apart.
 */
package com.fennolor.cloudcrafter;

public class SmartBTCommand {
	/**
	 * Shifts right eight bits and masks, so only bits 8 to 15 survive: 0x0A0B gives 0x0A, and a
	 * wider value such as 0x12345 gives 0x23. The mask also removes sign extension from >>.
	 */
	public static int COMMAND_HI(int cmd){
		return (((cmd)>>8)&0xFF);
	} 
	/**
	 * Keeps bits 0 to 7: 0x0A0B gives 0x0B, and 0x807 gives 0x07 while COMMAND_HI gives 0x08.
	 */
	public static int COMMAND_LO(int cmd){
		return ((cmd)&0xFF);
	} 
	public final static int SLAVE_SET_TIME					=0x0501;
	public final static int SLAVE_GET_TIME					=0x0502;
	/**
	 * The unnumbered SET and GET alarm-time codes equal the ALARM1 codes below (0x0503, 0x0504),
	 * so both names send the same bytes.
	 */
	public final static int SLAVE_SET_ALARM_TIME			=0x0503;	
	public final static int SLAVE_GET_ALARM_TIME			=0x0504;
	public final static int SLAVE_SET_ALARM1_TIME			=0x0503;
	public final static int SLAVE_GET_ALARM1_TIME			=0x0504;
	
	/**
	 * The codes are not evenly spaced: ALARM4 sits at 0x0530 and 0x0531, while the other alarms
	 * lie within 0x0503 to 0x050C.
	 */
	public final static int SLAVE_SET_ALARM2_TIME			=0x0507;
	public final static int SLAVE_GET_ALARM2_TIME			=0x0508;
	public final static int SLAVE_SET_ALARM3_TIME			=0x050B;
	public final static int SLAVE_GET_ALARM3_TIME			=0x050C;
	public final static int SLAVE_SET_ALARM4_TIME			=0x0530;
	public final static int SLAVE_GET_ALARM4_TIME			=0x0531;

	/**
	 * Reuses 0x0508, the value of SLAVE_GET_ALARM2_TIME; likewise SLAVE_GET_ALARM_STATUS below
	 * equals SLAVE_SET_ALARM2_TIME (0x0507).
	 */
	public final static int SLAVE_GET_ALARM_FLAG			=0x0508;
	/**
	 * The unnumbered enable and disable codes equal the ALARM1 codes. For each alarm, disable is
	 * one above enable: 0x0509/0x050A for alarm 2, 0x050D/0x050E for alarm 3 and 0x0532/0x0533 for
	 * alarm 4.
	 */
	public final static int SLAVE_ENABLE_ALARM				=0x0505;
	public final static int SLAVE_DISABLE_ALARM				=0x0506;
	public final static int SLAVE_GET_ALARM_STATUS			=0x0507;
	public final static int SLAVE_ENABLE_ALARM1				=0x0505;
	public final static int SLAVE_ENABLE_ALARM2				=0x0509;
	public final static int SLAVE_ENABLE_ALARM3				=0x050D;
	public final static int SLAVE_ENABLE_ALARM4				=0x0532;
	public final static int SLAVE_DISABLE_ALARM1			=0x0506;
	public final static int SLAVE_DISABLE_ALARM2			=0x050A;
	public final static int SLAVE_DISABLE_ALARM3			=0x050E;	
	public final static int SLAVE_DISABLE_ALARM4			=0x0533;
														
	/**
	 * Here DISABLE is one above ENABLE (0x040B versus 0x040A), the same order as the alarm pairs.
	 */
	public final static int SLAVE_DISABLE_MIC				=0x040B;	
	public final static int SLAVE_ENABLE_MIC				=0x040A;
	public final static int SLAVE_SET_LINEIN_GAIN			=0x0409;

	public final static int SLAVE_SET_REPEAT_MODE			=0x0322;
	public final static int SLAVE_GET_REPEAT_MODE			=0x0323;
	public final static int SLAVE_GET_LED_STATUS			=0x0815;
	public final static int SLAVE_GET_MULIT_LED_STATUS		=0x0816;

	/**
	 * Volume, EQ and mute codes share high byte 0x04; SLAVE_GET_VIN_VOLTAGE (0x0704) shares high
	 * byte 0x07 with the ADC codes instead.
	 */
	public final static int SLAVE_SET_VOL					=0x0403;
	public final static	int SLAVE_GET_VOL					=0x0404;
	public final static int SLAVE_SET_EQ							  =0x0405;
	public final static int SLAVE_GET_EQ							  =0x0406;
	public final static int SLAVE_MUTE									  =0x0407;
	public final static int SLAVE_UNMUTE								  =0x0408;
	public final static int SLAVE_SET_GUTAR_VOL 							  =0x0411;
	public final static int SLAVE_GET_VIN_VOLTAGE 	 =0x0704;
	public final static int SLAVE_VOLADD					=0x0401;
	public final static int SLAVE_VOLSUB					=0x0402;
	/**
	 * EQ style values are plain indices, not command codes. Three names repeat earlier values:
	 * VOCAL_BOOSTER equals CLASSICAL (1), BASS_BOOSTER equals BASS (3) and BASS_REDUCER equals
	 * JAZZ (4). No style uses 7 or 9.
	 */
	public static final int EQ_STYLE_FLAT					=0;
	public static final int EQ_STYLE_CLASSICAL				=1;
	public static final int EQ_STYLE_POP					=2;
	public static final int EQ_STYLE_BASS					=3;
	public static final int EQ_STYLE_JAZZ					=4;
	public static final int EQ_STYLE_TREBLE_BOOSTER			=5;
	public static final int EQ_STYLE_TREBLE_REDUCER			=6;
	public static final int EQ_STYLE_VOCAL_BOOSTER			=1;
	public static final int EQ_STYLE_ROCK					=8;
	public static final int EQ_STYLE_BASS_BOOSTER			=3;
	public static final int EQ_STYLE_NATURE					=10;
	public static final int EQ_STYLE_BASS_REDUCER			=4;

	/**
	 * Sleep codes 0x0534 and 0x0535 continue directly after the ALARM4 range 0x0530 to 0x0533.
	 */
	public final static int SLAVE_SET_SLEEP								  =0x0534;
	public final static int SLAVE_GET_SLEEP								 =0x0535;
	                                                                       	                                                                      	
	/**
	 * Timer setters fill 0x0514 to 0x0519 and the music-timer toggles 0x0520 to 0x0522; the
	 * LED-time read at 0x0523 follows them.
	 */
	public final static int SLAVE_GET_LED_TIME 					      =0x0523;
	public final static int SLAVE_ENABLE_LED_TIME						  =0x0516;
	public final static int SLAVE_DISABLE_LED_TIME	  					  =0x0517;
	public final static int SLAVE_SET_LED_ON_TIME							  =0x0514;
	public final static int SLAVE_SET_LED_OFF_TIME	    				  =0x0515;
	public final static int SLAVE_SET_MUISIC_ON_TIME 					  =0x0518;
	public final static int SLAVE_SET_MUISIC_OFF_TIME 					  =0x0519;
	/**
	 * 0x0820, 0x0821 and 0x0818 carry high byte 0x08 like the LED and PWM codes, not 0x05 like
	 * their timer neighbours.
	 */
	public final static int SLAVE_SET_MUSIC_TYPE 	  					  =0x0820;
	public final static int SLAVE_SET_LED_FLASH_MODE					  =0x0821;	
	public final static int SLAVE_SET_LED_FLASH_SPEED					  =0x0818;
	public final static int SLAVE_SET_MONO_MODE 	                      =0x0A0B;
	public static final int SLAVE_DISABLE_MUISIC_TIME					  =0x0521;
	public static final int SLAVE_ENABLE_MUISIC_TIME					  =0x0520;
	public static final int SLAVE_GET_MUISIC_TIME					  	  =0x0522;
	public final static int SLAVE_SAVE_STATION	  					  	  =0x0A0A;
	
	/**
	 * Mode codes use high byte 0x01, except SLAVE_SELECT_MODE1, which is 0x0B06 alongside the 0x0B
	 * version and name codes.
	 */
	public final static int SLAVE_NEXT_MODE					=0x0101;
	public final static int SLAVE_SELECT_MODE				=0x0102;
	public final static int SLAVE_SELECT_MODE1				=0x0B06;
	public final static int SLAVE_SELECT_MODE_PENDING		=0x0105;
	public final static int SLAVE_GET_MODE					=0x0103;
	public final static int SLAVE_GET_DEVICE_LINK			=0x0104;
	/**
	 * Radio codes fill 0x0A01 to 0x0A0D; SLAVE_AUTO_SCAN (0x0a07), SLAVE_SAVE_STATION (0x0A0A) and
	 * SLAVE_SET_MONO_MODE (0x0A0B), defined elsewhere in this class, fill the gaps.
	 */
	public final static int SLAVE_NEXT_STATION				=0x0A05;
	public final static int SLAVE_PREV_STATION				=0x0A06;
	public final static int SLAVE_SET_RADIO_FREQ			=0x0A02;
	public final static int SLAVE_SET_RADIO_PARAM			=0x0A01;
	public final static int SLAVE_NEXT_STEP			 	    =0x0A03;
	public final static int SLAVE_PREV_STEP			        =0x0A04;
	public final static int SLAVE_NEXT_SEEK			 	    =0x0A08;
	public final static int SLAVE_PREV_SEEK		            =0x0A09;
	public final static int SLAVE_GET_STORED_STATION        =0x0A0D;
	public final static int SLAVE_GET_CUR_STATUS		    =0x0A0C;
	public final static int SLAVE_SET_WAKEUP_MODE		    =0x0901;
	public final static int SLAVE_GOTO_DEEP_SLEEP    		=0x0902;
	public final static int SLAVE_SET_GPIO_REG		 	    =0x0601;	    
	public final static int SLAVE_GET_GPIO_REG			    =0x0602;		
	public final static int SLAVE_SET_GPIO_REG_BIT	 	    =0x0603;	    
	public static final int SLAVE_CLR_GPIO_REG_BIT		    =0x0604;
																
																
	/**
	 * SLAVE_GET_YEAR is 0x0334, in the 0x03 player range, while the other calendar codes use
	 * 0x0510 to 0x0513.
	 */
	public final static int SLAVE_GET_YEAR				    =0x0334;	
	public final static int SLAVE_GET_MONTH_DAYS			=0x0510;	
	public final static int SLAVE_SOLAR_TO_LUNAR			=0x0511;	
	public static final int SLAVE_GET_HEAVENLY_STEM			=0x0512;	
	public static final int SLAVE_GET_EARTHLY_BRANCH		=0x0513;	
																										
	/**
	 * Player codes run 0x0301 to 0x030D, status and folder codes 0x0320 to 0x0325, and tag codes
	 * 0x0330 to 0x0336.
	 */
	public final static int SLAVE_GET_SONG_INFO				=0x0321;	
	public final static int SLAVE_PLAY						=0x0301;	
	public final static int SLAVE_PAUSE						=0x0302;	
	public final static int SLAVE_STOP						=0x0303;	
	public final static int SLAVE_NEXT						=0x0304;	
	public final static int SLAVE_PRE						=0x0305;	
	public final static int SLAVE_PLAY_PAUSE				=0x0306;	
	public final static int SLAVE_STOP_FF_FB				=0x0309;	
	public final static int SLAVE_SEEK_PLAY_TIME			=0x030A;	
	public final static int SLAVE_FF						=0x0307;	
	public final static int SLAVE_FB						=0x0308;	
	public final static int SLAVE_NEXT_FOLDER				=0x030B;	
	public final static int SLAVE_PRE_FOLDER				=0x030c;	
	public final static int SLAVE_SELECT_SONG				=0x030D;	
	public final static int SLAVE_GET_PLAY_STATUS			=0x0320;	
	/**
	 * Same value as SLAVE_GET_VOL (0x0404).
	 */
	public final static int VOLUME_GET					    =0x0404;

	public final static int SLAVE_ENABLE_FOLDER				=0x0324;
	public final static int SLAVE_DISABLE_FOLDER			=0x0325;
																		
	public final static int SLAVE_GET_VALID_FOLDER_SUM		=0x0201;
	public final static int SLAVE_GET_FOLDER_INFO			=0x0203;
	public final static int SLAVE_GET_FILE_SUM				=0x0202;
	public final static int SLAVE_GET_FILE_INFO				=0x0204;
	/**
	 * The upper-case 0X prefix is the same Java hex literal as 0x.
	 */
	public final static int SLAVE_GET_TITLE					=0X0330;
	public final static int SLAVE_GET_ARTIST				=0X0331;
	public final static int SLAVE_GET_ALBUM					=0X0332;
	public final static int SLAVE_GET_COMMENT				=0X0333;
	public final static int SLAVE_GET_INC_SONG_INFO			=0X0335;
	public final static int SLAVE_MUSIC_PLAY_COMPLAETE		=0X0336;
																			  
	/**
	 * PWM codes 0x0801 to 0x0803 are reused by LED_ILLUMIN, LED_RGB and LED_RANDOM below.
	 */
	public final static int SLAVE_PWM_CONFIG_CHANNEL		    =0x0801;
	public final static int SLAVE_ENABLE_PWM_CHANNEL		    =0x0802;
	public final static int SLAVE_DISABLE_PWM_CHANNEL		    =0x0803;
																								  
	 /**
	  * High byte 0x70, so COMMAND_HI(0x7002) is 0x70 and COMMAND_LO is 0x02.
	  */
	 public static final int SLAVE_DISABLE_VIRTUAL_BASS		 =0x7002;
	public final static int SLAVE_ENABLE_VIRTUAL_BASS		    =0x7001;
																					  
	/**
	 * Per-band setters run 0x040C to 0x0410; SLAVE_SET_GUTAR_VOL (0x0411) and SLAVE_GET_EQ_POINT
	 * (0x0414) share the same 0x04 block.
	 */
	public final static int SLAVE_SET_EQ_80HZ			  		=0x040C;
	public final static int SLAVE_SET_EQ_200HZ			  		=0x040D;
	public final static int SLAVE_SET_EQ_500HZ			  		=0x040E;
	public final static int SLAVE_SET_EQ_2KHZ			  		=0x040F;
	public final static int SLAVE_SET_EQ_8KHZ			  		=0x0410;
															
	public final static int SLAVE_GET_EQ_POINT			  		=0x0414;
																  
	public final static int SLAVE_GET_VERSION				    =0X0B01;
	public final static int SLAVE_SET_BT_NAME					=0X0B03;
	/**
	 * Each media type has select, info and sum codes in consecutive triples: movie 0x0D01 to
	 * 0x0D03, music 0x0D04 to 0x0D06, photo 0x0D07 to 0x0D09 and ebook 0x0D0A to 0x0D0C.
	 */
	public final static int SLAVE_GET_MUSIC_SUM				    =0x0D06;
	public final static int SLAVE_GET_PHOTO_SUM					=0x0D09;
	public final static int SLAVE_GET_EBOOK_SUM					=0x0D0c;
	public final static int SLAVE_GET_MOIVE_SUM					=0x0D03;
												
	public final static int SLAVE_GET_INC_MOIVE_INFO			=0x0D02;				
	public final static int SLAVE_GET_INC_MUSIC_INFO			=0x0D05;				
	public final static int SLAVE_GET_INC_PHOTO_INFO	    	=0x0D08;				
	public final static int SLAVE_GET_INC_EBOOK_INFO			=0x0D0b;				
															
	public final static int SLAVE_SELECT_MOIVE_PLAY				=0x0D01;
	public final static int SLAVE_SELECT_PHOTO_PLAY				=0x0D07;
	public final static int SLAVE_SELECT_EBOOK_PLAY				=0x0D0a;
	public final static int SLAVE_SELECT_MUSIC_PLAY				=0x0D04;
							
	public final static int SLAVE_SET_MOTOR_SPEED				=0x0843;
	public final static int SLAVE_SET_MOTOR_ON_OFF			    =0x0819;
							
	/**
	 * Declared as byte, unlike the int codes, so they fit a single-byte field without a cast.
	 */
	public final static byte 	APP_ID_PLAYER_SD			  	=0x01;
	public final static byte 	APP_ID_PLAYER_USB				=0x02;

	/**
	 * 0x807, 0x806 and 0x80a equal 0x0807, 0x0806 and 0x080A, so COMMAND_HI still yields 0x08.
	 */
	public final static int SLAVE_LED_COOL_WARM_TEMPERATURE  	=0x807;
	public final static int SLAVE_LED_FADE			  	 		=0x806;
	public final static int SLAVE_LED_COLOR_TEMPERATURE  		=0x0808;	
	public final static int SLAVE_LED_COLOR_TEMPERATURE_MODE	=0x0809;	
	public final static int SLAVE_LED_NUNBER_SET	 			=0x80a;	

	public final static int SLAVE_AUTO_SCAN 	 				=0x0a07;

	/**
	 * Follows the same order as the 0x0D triples: movie 0, music 1, photo 2, ebook 3.
	 */
	public static final int FILE_TYPE_MOIVE     = 0x00;
	public static final int FILE_TYPE_MUSIC     = 0x01;
	public static final int FILE_TYPE_PHOTO     = 0x02;
	public static final int FILE_TYPE_EBOOK     = 0x03;

	/**
	 * No other REPEAT constant uses 1; REPEAT_ONE is 2.
	 */
	public static final int REPEAT_ONE_LGDEV    = 0x01;

	public static final int REPEAT_ALL         = 0x00;
	public static final int REPEAT_ONE         = 0x02;
	public static final int REPEAT_RANDOM      = 0x03; 
	public static final int REPEAT_FOLDER      = 0x04;


	public final static int SLAVE_ENABLE_ADC_CHANNEL            =0x0701;
	public final static int SLAVE_DISABLE_ADC_CHANNEL           =0x0702;
	public final static int SLAVE_GET_ADC_CHANNEL_VALUE         =0x0703;

	/**
	 * Option bits combine with |, so PAUSE|FF is 0x06. PLAY is 0, so a value with no bit set means
	 * PLAY.
	 */
	public static final int MUSIC_OPT_BIT_PLAY     	=0;
	public static final int MUSIC_OPT_BIT_DEL      	=(1<<0);
	public static final int MUSIC_OPT_BIT_PAUSE  	=(1<<1);
	public static final int MUSIC_OPT_BIT_FF       	=(1<<2);
	public static final int MUSIC_OPT_BIT_FR        =(1<<3);
	public static final int MUSIC_OPT_BIT_SEL       =(1<<4);
	                                                                        	   
	/**
	 * LED_ILLUMIN to LED_RANDOM equal the PWM codes above; LED_RHYTHM and LED_ONOFF continue to
	 * 0x0805.
	 */
	public static final int LED_ILLUMIN   			=0x0801;
	public static final int LED_RGB       			=0x0802;
	public static final int LED_RANDOM    			=0x0803;
	public static final int LED_RHYTHM    			=0x0804;
	public static final int LED_ONOFF     			=0x0805;

	/**
	 * The first four equal SLAVE_PLAY, SLAVE_PAUSE, SLAVE_NEXT and SLAVE_PRE; MUSIC_BT equals
	 * SLAVE_PLAY_PAUSE (0x0306) and MUSIC_TF equals SLAVE_FF (0x0307).
	 */
	public static final int MUSIC_PLAY         		=0x0301;
	public static final int MUSIC_PAUSE        		=0x0302;
	public static final int MUSIC_NEXT         		=0x0304;
	public static final int MUSIC_PREV         		=0x0305;	
	public static final int MUSIC_BT				=0x0306;
	public static final int MUSIC_TF				=0x0307;
	
	/**
	 * 0x0D0D follows the ebook sum code 0x0D0C in the media group.
	 */
	public final static int SLAVE_SELECT_FILE_TYPE              =0x0D0D;
	                                                                    			
}
