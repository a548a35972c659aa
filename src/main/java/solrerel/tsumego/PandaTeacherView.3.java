package solrerel.tsumego;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.GameState;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.PlayRecord;
import solrerel.tsumego.common.PlayerState;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.common.TOIButton;
import solrerel.tsumego.dialog.AgreeDialog;
import solrerel.tsumego.dialog.ConfirmDialog;
import solrerel.tsumego.dialog.PandaHelpDialog;
import solrerel.tsumego.dialog.TipsDialog;

/**
 * Screen view for the panda teacher flow. It routes every button click through the current
 * PandaTeacherState, and every warning or choice it opens goes through a dialog that first
 * disables app-wide input.
 */
public class PandaTeacherView extends FrameLayout implements View.OnClickListener, HttpRequestAsync.AsyncCallback, TipsDialog.OnTipsActionListener {
    
	/**
	 * Tracks how the user answered in confirmation play. Undo uses CORRECT to decide how many
	 * moves to drop and which side's turn to announce.
	 */
	private enum PandaTeacherConfirmationMode {
		NONSELECT,WRONG,CORRECT
	}

	
    /**
     * Number of tips asked for once the first player has been chosen.
     */
    private static final Integer GET_TIPS_COUNT = 4;
    
    
    private PandaTeacherStatusManager statusManager;
    
    private DialogHolder mDialogHolder = new DialogHolder();
    
    private PandaTeacherState currentPandaState;
    private GameState currentGameState;
    private PandaTeacherConfirmationMode currentConfirmationMode;
    
    /**
     * Toggled only by the alternately button while in INPUT_QUESTION; the button's background
     * mirrors this flag.
     */
    private boolean isSetStoneAlternately;
    
    private boolean isDoubleTap;
  
    private Context context;

    private int calcQuestionResultCode;
    private String calcQuestionResultMessage;

    /**
     * Moves played on top of the arranged position. The recovery buttons only act when this is
     * non-empty and shrink it in step with statusManager's turn count.
     */
    private ArrayList<StoneInfo> movelist;

    private PlayRecord record;
     
    	
    /**
     * Color and alternate buttons are handled first and only in INPUT_QUESTION. The chain below is
     * a separate if, so those ids fall through it without matching.
     */
    public void onClick(View v) {
        if (currentPandaState == PandaTeacherState.INPUT_QUESTION) {
            if (v.getId() == R.id.panda_black_btn) {
                this.changePlayerState(PlayerState.BLACK);
            } else if (v.getId() == R.id.panda_white_btn) {
                this.changePlayerState(PlayerState.WHITE);
            } else if (v.getId() == R.id.panda_alternately_btn) {
                // Each tap flips the flag and swaps the background, so flag and image stay in
                // step.
                ImageButton alternatelyBtn = (ImageButton) ((Activity)context).findViewById(R.id.panda_alternately_btn);
                
                if (isSetStoneAlternately) {
                    isSetStoneAlternately = false;
                    alternatelyBtn.setBackgroundResource(R.drawable.s3_panda_teacher_alternately_btn);
                } else {
                    isSetStoneAlternately = true;
                    alternatelyBtn.setBackgroundResource(R.drawable.s3_panda_teacher_alternately_btn_selected);
                }
            }
        }
        
        if (v.getId() == R.id.panda_next_btn) {
            switch (currentPandaState) {
                case INPUT_QUESTION: {
                    boolean isBoardEmpty = this.checkInputBoardEmpty();
                    
                    // An empty board cannot advance. The warning disables input, and both dialog
                    // exits re-enable it; a new exit path must do the same or input stays locked.
                    if (isBoardEmpty) {
                        ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
                        
                        AgreeDialog dialog = new AgreeDialog(context);
                        mDialogHolder.addDialog(dialog);
                        
                        dialog.setMessage(context.getString(R.string.PandaTeacher_BoardNotInputText));
                        // Positive and cancel behave the same, so either button only closes the
                        // warning.
                        dialog.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener() {
                            @Override
                            public void AgreeDialogSelectPositive(AgreeDialog dialog) {
                                this.AgreeDialogSelectCancel(dialog);
                            }
                            
                            @Override
                            public void AgreeDialogSelectCancel(AgreeDialog dialog) {
                                ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
                    }
                    
                    break;
                }
                case SELECT_TARGET_STONE: {
                    // At least one target stone is required before moving on. SELECT_INNER_STONE
                    // later reads element 0 of this list.
                    ArrayList<StoneInfo> selectStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
                    
                    if (selectStones != null && selectStones.size() > 0) {
                        updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                    } else {
                        ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
                        
                        AgreeDialog dialog = new AgreeDialog(context);
                        mDialogHolder.addDialog(dialog);
                        
                        dialog.setMessage(context.getString(R.string.PandaTeacher_NotSelectTargetStoneText));
                        dialog.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener() {
                            @Override
                            public void AgreeDialogSelectPositive(AgreeDialog dialog) {
                                this.AgreeDialogSelectCancel(dialog);
                            }
                            
                            @Override
                            public void AgreeDialogSelectCancel(AgreeDialog dialog) {
                                ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                    
                    break;
                }
                // Outer stones are optional. With none chosen, the board is sent as is.
                case SELECT_INNER_STONE: {
                    ArrayList<StoneInfo> outerStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.OUTER);
                    
                    if (outerStones != null && outerStones.size() > 0) {
                        boolean isValid = true;
                        
                        // The first outer stone's color is the reference the others are compared
                        // against.
                        StoneState outerState = outerStones.get(0).getState();
                        
                        // All outer stones must share one color
                        for (StoneInfo info : outerStones) {
                            StoneState currentState = info.getState();
                            
                            if (currentState != outerState) {
                                isValid = false;
                                break;
                            }
                        }
                        
                        if (isValid) {
                            // Relies on the target list being non-empty, which the
                            // SELECT_TARGET_STONE step checks before advancing.
                            StoneState targetState = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET).get(0).getState();
                            
                            // Outer stones of the target's own color are rejected with a warning.
                            // Only a single color different from the target's reaches the request.
                            if (outerState == targetState) {
                                ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
                                
                                AgreeDialog dialog = new AgreeDialog(context);
                                mDialogHolder.addDialog(dialog);
                                
                                dialog.setMessage(context.getString(R.string.PandaTeacher_OuterStoneContainTargetColorText));
                                dialog.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener() {
                                    @Override
                                    public void AgreeDialogSelectPositive(AgreeDialog dialog) {
                                        this.AgreeDialogSelectCancel(dialog);
                                    }
                                    
                                    @Override
                                    public void AgreeDialogSelectCancel(AgreeDialog dialog) {
                                        ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                this.sendRequestArrangeBoard();
                            }
                        } else {
                            ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
                            
                            // Reached when the outer stones mix colors.
                            AgreeDialog dialog = new AgreeDialog(context);
                            mDialogHolder.addDialog(dialog);
                            
                            dialog.setMessage(context.getString(R.string.PandaTeacher_OuterStoneContainIllegalColorText));
                            dialog.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener() {
                                @Override
                                public void AgreeDialogSelectPositive(AgreeDialog dialog) {
                                    this.AgreeDialogSelectCancel(dialog);
                                }
                                
                                @Override
                                public void AgreeDialogSelectCancel(AgreeDialog dialog) {
                                    ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    } else {
                        this.sendRequestArrangeBoard();
                    }
                    
                    break;
                }
                // From here the only forward step is user move input.
                case CONFIRM_DEFORMED_EXTERNAL_STONE: {
                    updatePandaState(PandaTeacherState.SET_USER_HANDLE_INPUT);
                    break;
                }
                default:
                    break;
            }
        } else if (v.getId() == R.id.panda_prev_btn) {
            PandaTeacherState state = null;
            
            // Back steps one stage in the setup flow. Any other state is passed to
            // updatePandaState unchanged.
            switch (currentPandaState) {
                case SELECT_TARGET_STONE:
                    state = PandaTeacherState.INPUT_QUESTION;
                    break;
    
                case SELECT_INNER_STONE:
                    state = PandaTeacherState.SELECT_TARGET_STONE;
                    break;
    
                default:
                    state = currentPandaState;
                    break;
            }
            
            this.updatePandaState(state);
        } else if (v.getId() == R.id.panda_clear_btn) {
            boolean isBoardEmpty = this.checkInputBoardEmpty();
            
            // Nothing to clear on an empty board, so no dialog opens then.
            if (!isBoardEmpty) {
                ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
                
                ConfirmDialog dialog = new ConfirmDialog(context);
                mDialogHolder.addDialog(dialog);
                
                dialog.setMessage(context.getString(R.string.PandaTeacher_InputQuestionBoardClearConfirmText));
                dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmActionListener() {
                    @Override
                    public void ConfirmDialogInited(ConfirmDialog dialog) {
                        
                    }
                    
                    @Override
                    public void ConfirmDialogSelectPositive(ConfirmDialog dialog) {
                        ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                        dialog.dismiss();
                        
                        // Removes the stones and drops the saved "input_board" entry. commit()
                        // writes synchronously, so a reload right after will not bring the cleared
                        // board back.
                        removeAllStonesOnBoard();
                         SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                         SharedPreferences.Editor ed = pref.edit();
                         ed.remove("input_board");                     
                         ed.commit();
                    }
                    
                    @Override
                    public void ConfirmDialogSelectNegative(ConfirmDialog dialog) {
                        this.ConfirmDialogSelectCancel(dialog);
                    }
                    
                    @Override
                    public void ConfirmDialogSelectCancel(ConfirmDialog dialog) {
                        ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } else if (v.getId() == R.id.panda_retouch_btn) {
            this.updatePandaState(PandaTeacherState.INPUT_QUESTION);
        } else if (v.getId() == R.id.panda_judge_btn) {
            ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);  

       	    // The confirm dialog is reused as a color picker: positive means black moves first,
       	    // negative means white.
       	    ConfirmDialog dialog = new ConfirmDialog(context); //Dialogの生成と初期化
            
             this.mDialogHolder.addDialog(dialog);
          
             String msg = context.getString(R.string.Confirm_PandaTeacherJudgementColorTxt);
             dialog.setMessage(msg);
             dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmActionListener() {  // 先手の色を選ぶ
                 @Override
                 public void ConfirmDialogInited(ConfirmDialog dialog) {
                     // Relabels and recolors both buttons before the dialog shows, so the
                     // positive/negative mapping matches what the user sees.
                     TOIButton leftBtn = (TOIButton) dialog.findViewById(R.id.confirm_dialog_positive_btn);
                     leftBtn.setImageViewBackgroundResource(R.drawable.s_global_lightbox_black_btn_bg);
                     leftBtn.getTextView().setText(dialog.context.getString(R.string.Confirm_SelectBlackButtonText));
                     leftBtn.getTextView().setTextColor(Color.WHITE);
                     
                     TOIButton rightBtn = (TOIButton) dialog.findViewById(R.id.confirm_dialog_negative_btn);
                     rightBtn.setImageViewBackgroundResource(R.drawable.s_global_lightbox_white_btn_bg);
                     rightBtn.getTextView().setText(dialog.context.getString(R.string.Confirm_SelectWhiteButtonText));
                     rightBtn.getTextView().setTextColor(Color.BLACK);
                 }
                 
                 @Override
                 public void ConfirmDialogSelectPositive(ConfirmDialog dialog) {
                     ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                     dialog.dismiss();
                     
                     // The first player must be set before the tips request is sent.
                     statusManager.setFirstPlayer(PlayerState.BLACK);
                     sendRequestGetTips(GET_TIPS_COUNT);
                 }
                 
                 @Override
                 public void ConfirmDialogSelectNegative(ConfirmDialog dialog) {
                     ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                     dialog.dismiss();
                     
                     statusManager.setFirstPlayer(PlayerState.WHITE);
                     sendRequestGetTips(GET_TIPS_COUNT);
                 }
                 
                 @Override
                 public void ConfirmDialogSelectCancel(ConfirmDialog dialog) {
                     ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                     dialog.dismiss();
                 }
             });
             
             dialog.show();
                  }
        else if (v.getId() == R.id.panda_help_btn) // 現在の段階のヘルプを出す
        {
            // States without help text show the dialog with empty title and message.
            String title = "";
            String message = "";
            
            switch (currentPandaState) {
                case INPUT_QUESTION:
                    title = context.getString(R.string.PandaTeacher_InputQuestionHelpTitleText);
                    message = context.getString(R.string.PandaTeacher_InputQuestionHelpMessageText);
                    break;
                    
                case SELECT_TARGET_STONE:
                    title = context.getString(R.string.PandaTeacher_SelectTargetStoneHelpTitleText);
                    message = context.getString(R.string.PandaTeacher_SelectTargetStoneHelpMessageText);
                    break;
                    
                case SELECT_INNER_STONE:
                    title = context.getString(R.string.PandaTeacher_SelectInnerStoneHelpTitleText);
                    message = context.getString(R.string.PandaTeacher_SelectInnerStoneHelpMessageText);
                    break;
                    
                case CONFIRM_DEFORMED_EXTERNAL_STONE:
                    title = context.getString(R.string.PandaTeacher_ConfirmDeformedExternalStoneHelpTitleText);
                    message = context.getString(R.string.PandaTeacher_ConfirmDeformedExternalStoneHelpMessageText);
                    break;
                    
                default:
                    break;
            }
            
            ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
            
            PandaHelpDialog dialog = new PandaHelpDialog(context, title, message);
            mDialogHolder.addDialog(dialog);
            
            dialog.setOnPandaHelpActionListener(new PandaHelpDialog.OnPandaHelpActionListener() {
                @Override
                public void pandaHelpDialogActionSelectPositive(PandaHelpDialog dialog) {
                    this.pandaHelpDialogActionSelectCancel(dialog);
                }
                
                @Override
                public void pandaHelpDialogActionSelectCancel(PandaHelpDialog dialog) {
                    ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } 
        else if (v.getId() == R.id.panda_recovery_default_btn) {                    // ## 元の局面に戻る
        	// Resetting to the initial position only happens when isDoubleTap is set.
        	if(isDoubleTap == true) {
            this.clearReservePutStone();
            // With no moves played there is nothing to restore, and the prompt text is left as is.
            if(movelist.size() > 0) {
                record.recoveryDefault();

                // Walks the 10 x 8 grid after the record rewinds. Only occupied cells get their
                // image reset here.
                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 8; ++col) {
                	    StoneInfo stone = statusManager.getStone(row,col);
                	   
                        if (stone.getState() != StoneState.SPACE) {
                            this.setStoneImageResource(stone);
                        }
                    }
                }        
                
                this.updateDraw();
                // Player, turn, record and move list are all reset together, so the turn count
                // matches an empty move list.
                statusManager.resetPlayer();
                statusManager.resetTurn();
                record.clearRecord();
                movelist.clear(); //手数(コマ移動)
               
            	// Back to NONSELECT, as at the start of confirmation play.
            	this.currentConfirmationMode = PandaTeacherConfirmationMode.NONSELECT; 
            	this.startFlashingCorrectStones();
                if (currentGameState == GameState.END) {
                    this.updateGameState(GameState.START);
                }

                TextView title = (TextView) ((Activity)context).findViewById(R.id.panda_title_txt);
                TextView message = (TextView) ((Activity)context).findViewById(R.id.panda_message_txt);

                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                title.setTextColor(Color.BLACK);
                // Result codes 6 and 7 use the title without a hand. Any other code formats
                // calcQuestionResultMessage into the title.
                title.setText((calcQuestionResultCode == 6 || calcQuestionResultCode == 7)
                		? context.getString(R.string.PandaTeacher_SetUserHandleInputTitleText_NoHand)
                		: context.getString(R.string.PandaTeacher_SetUserHandleInputTitleText,calcQuestionResultMessage));
                // Result codes 1 and 5 use the message without confirmation.
                message.setText((calcQuestionResultCode == 1 || calcQuestionResultCode == 5)
                		? context.getString(R.string.PandaTeacher_SetUserHandleInputMessageText_NoConfirmation)
                		: context.getString(R.string.PandaTeacher_SetUserHandleInputMessageText));
            }
        	}
        }
        else if (v.getId() == R.id.panda_recovery_prev_btn) {                    // ## 前の局面に戻る
        // Here isDoubleTap only gates clearing the reserved stone. The undo below runs either way.
        if(isDoubleTap == true) {
            this.clearReservePutStone();
        }

            	// An empty move list means nothing to undo, so the whole step is skipped.
            	int size = movelist.size();

                if(size > 0) { 
                	
                // The record steps back before the board cells are redrawn from statusManager.
                record.recoveryPrev();

                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 8; ++col) {
                	    StoneInfo stone = statusManager.getStone(row,col);
                	   
                        if (stone.getState() != StoneState.SPACE) {
                            this.setStoneImageResource(stone);
                        }
                    }
                }        
                
                this.updateDraw();
                
                // 一手または二手戻す
                if (currentGameState == GameState.END) {
                	movelist.remove(size - 1); //最後の手を削除
                    statusManager.previousTurn(1);
                } else if(size > 2 ) {
                	movelist.remove(size - 1); //最後の手削除
                	movelist.remove(size - 2); //その前の手を削除
                    statusManager.previousTurn(2);
                	} else if(size == 2) {
                		// With exactly two moves in CORRECT mode, only the last one is dropped.
                		if(this.currentConfirmationMode == PandaTeacherConfirmationMode.CORRECT) { //MODEは「正解」時
                			movelist.remove(size - 1); //最後の手削除
                		    statusManager.previousTurn(1);
                		} else {
	                	// Otherwise both moves go and the turn steps back by 2.
	                	movelist.clear();
                	    statusManager.previousTurn(2);
                		}
                	} else {
                	// A single move is cleared and the turn steps back by 1.
                	movelist.clear();
                    statusManager.previousTurn(1);
                }

                // Undoing from END resumes play and rewrites the turn prompt.
                if (currentGameState == GameState.END) {
                    this.updateGameState(GameState.START);

                    TextView message = (TextView) ((Activity)context).findViewById(R.id.panda_message_txt);
                    
                    String player;
                    // In CORRECT mode the prompt names the side opposite the first player.
                    // Otherwise it names the first player.
                    if (currentConfirmationMode == PandaTeacherConfirmationMode.CORRECT) {  // 「正解」時
                            if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
                                player = context.getString(R.string.PandaTeacher_ConfirmModePlayerWhiteText);
                            } else {
                                player = context.getString(R.string.PandaTeacher_ConfirmModePlayerBlackText);
                            }
                    } else {
                    	if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
                            player = context.getString(R.string.PandaTeacher_ConfirmModePlayerBlackText); 
                        } else {
                            player = context.getString(R.string.PandaTeacher_ConfirmModePlayerWhiteText);
                        }
                    }
                    
                    String tempMessage = context.getString(R.string.PandaTeacher_ConfirmModePlayingFormatText, player);
                    
                    message.setText(tempMessage);
              }

                // Once every move is undone, the player, mode, flashing and prompt text are reset
                // the same way as the recovery default button does.
                if(movelist.size()==0) {
                	statusManager.resetPlayer();
	                this.currentConfirmationMode = PandaTeacherConfirmationMode.NONSELECT;
					this.startFlashingCorrectStones();
	                TextView title = (TextView) ((Activity)context).findViewById(R.id.panda_title_txt);
	                TextView message = (TextView) ((Activity)context).findViewById(R.id.panda_message_txt);
	
	                title.setTypeface(title.getTypeface(), Typeface.BOLD);
	                title.setTextColor(Color.BLACK);
	                title.setText((calcQuestionResultCode == 6 || calcQuestionResultCode == 7)
	                		? context.getString(R.string.PandaTeacher_SetUserHandleInputTitleText_NoHand)
	                		: context.getString(R.string.PandaTeacher_SetUserHandleInputTitleText,calcQuestionResultMessage));
	                message.setText((calcQuestionResultCode == 1 || calcQuestionResultCode == 5)
	                		? context.getString(R.string.PandaTeacher_SetUserHandleInputMessageText_NoConfirmation)
	                		: context.getString(R.string.PandaTeacher_SetUserHandleInputMessageText));
                }
            }
        }
        else if (v.getId() == R.id.panda_rejudge_btn) {
        	// The title is restored to bold black before returning to question input.
        	TextView title = (TextView) ((Activity)context).findViewById(R.id.panda_title_txt); 
        	title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setTextColor(Color.BLACK);
            this.updatePandaState(PandaTeacherState.INPUT_QUESTION); //問題の入力に戻る
        }
    }
}
