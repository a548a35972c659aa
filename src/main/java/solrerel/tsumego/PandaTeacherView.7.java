package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.HashMap;
import java.util.List;
import jp.co.pelbetor.android.server.HttpRequestAsync;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.dialog.ServerErrorDaialog;
import solrerel.tsumego.dialog.TipsDialog;

/**
 * Board overlay that drives the Panda Teacher flow. It polls the server's calc-question state,
 * draws the correct stones the server returns, and maps each server return code to a dialog and a
 * next PandaTeacherState.
 */
public class PandaTeacherView extends FrameLayout
    implements View.OnClickListener, HttpRequestAsync.AsyncCallback, TipsDialog.OnTipsActionListener {

    /**
     * Handler and task used to poll the calc-question state again while the server result is 0.
     */
    private Handler sendFuncHandler;
    private Runnable checkCalcQuestionFunc;

    // status info
    private String questionId;
    private PandaTeacherStatusManager statusManager;

    // parameters
    private Context context;
    private TipsDialog tipsView;
    private OnPandaTeacherEventListener eventListener;

    // server calc-question information
    private int calcQuestionResultCode;
    private String calcQuestionResultMessage;

    /**
     * Passed, together with the first player, into the result message.
     */
    private StoneState targetStoneState;

    /**
     * Collects every server-error dialog that this view opens.
     */
    private DialogHolder mDialogHolder = new DialogHolder();

    @SuppressLint("RtlHardcoded")
    private void receiveResponseCalcQuestion(HttpRequestAsync request, HashMap<String, String> response) {
        // The response must carry a numeric "retcode". The branches below handle 0, 1, 2, 11–13,
        // 21, 22, 31–33, 51–55, 81–83 and 99; every other value falls to the generic error dialog.
        int retcode = Integer.parseInt(response.get("retcode"));
        String errcode = response.get("errcode");
        String cmd = response.get("cmd");

        if (retcode == 0) {
            // The response must carry a numeric "result" whenever retcode is 0.
            int result = Integer.parseInt(response.get("result"));
            calcQuestionResultCode = result;
            // The message is built from the server's own result before the abort remapping below.
            // So calcQuestionResultCode and the message keep the original value, while the
            // listener and the branches below see the remapped one.
            calcQuestionResultMessage = createPandaTeacherResultMessage(result, statusManager.getFirstPlayer(), targetStoneState);
            // Only a success result (1–50) from an abort is remapped. An aborted result of 0 keeps
            // polling, and error results pass through unchanged. The remap happens before the
            // branches, so an aborted success never draws the winpos stones or updates questionId;
            // it shows the result-52 dialog instead. The response must carry "cmd" whenever
            // retcode is 0.
            if (cmd.equals("abort_calc_question") && (1 <= result && result <= 50)) {
                result = 52; // an aborted calculation is handled as result 52
            }

            // The listener is told about every retcode-0 response, including the in-progress
            // result 0, and is told before any dialog is shown.
            if (eventListener != null) {
                eventListener.onReceiveCalcQuestionResult(result, calcQuestionResultMessage);
            }

            // Result 0 reschedules checkCalcQuestionFunc on sendFuncHandler after 5000 ms. This
            // method is therefore re-entered by polling until a non-zero result or a non-zero
            // retcode arrives. Results other than 0, 1–50, 51, 52 and 99 only reach the listener
            // and change nothing else.
            if (result == 0) {
                // calculation not yet complete, check again later
                sendFuncHandler.postDelayed(checkCalcQuestionFunc, 5000);
            } else if ((1 <= result) && (result <= 50)) { // success
                // The header switches to Completed before the correct stones are added. It changes
                // even when winpos yields no stones.
                tipsView.changeHeaderType(TipsDialog.TipsHeaderType.Completed);

                // show correct stones
                String winpos = response.get("winpos");
                // winpos is read as consecutive two-character pairs, with the column letter first
                // and the row letter second. A value shorter than two characters draws nothing.
                // The response must carry "winpos" whenever the result is 1–50.
                if (winpos.length() > 1) {
                    List<String> winStoneAlpabets = AppUtils.splitStringEveryLength(winpos, 2);
                    for (String alphabet : winStoneAlpabets) {
                        char colChar = alphabet.charAt(0);
                        char rowChar = alphabet.charAt(1);
                        int row = AppUtils.changeAlphabetToPoint((rowChar), 1, statusManager.getBoardRow(), statusManager.getBoardCol());
                        int col = AppUtils.changeAlphabetToPoint((colChar), 2, statusManager.getBoardRow(), statusManager.getBoardCol());
                        // correct stone
                        StoneInfo correctStone = new StoneInfo();
                        correctStone.setPosition(row, col);

                        // The overlay copies the rect of the board stone at the same row and
                        // column, so it lines up with that cell. Each pair must map to a position
                        // that getStone can return.
                        correctStone.setRect(statusManager.getStone(row, col).getRect());
                        // The correct stone is recorded as an empty point; its colour exists only
                        // in the image chosen below.
                        correctStone.setState(StoneState.SPACE);
                        Rect rect = correctStone.getRect();
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
                        // LEFT|TOP gravity plus left and top margins places the view at the rect's
                        // offset inside this FrameLayout. The use of Gravity.LEFT here is why the
                        // method carries the RtlHardcoded suppression.
                        params.gravity = Gravity.LEFT | Gravity.TOP;
                        params.setMargins(rect.left, rect.top, 0, 0);

                        ImageView stoneView = new ImageView(context);
                        stoneView.setLayoutParams(params);
                        // Letter case chooses the colour: "AB" gives a black correct stone and
                        // "ab" a white one. A mixed-case pair such as "Ab" gets no image, but it
                        // is still registered as a correct stone.
                        if (Character.isUpperCase(rowChar) && Character.isUpperCase(colChar)) {
                            // Black stone if both row and col are uppercase
                            stoneView.setImageResource(R.drawable.s2_playgo_stone_black_correct);
                        } else if (Character.isLowerCase(rowChar) && Character.isLowerCase(colChar)) {
                            // White stone if both row and col are lowercase
                            stoneView.setImageResource(R.drawable.s2_playgo_stone_white_correct);
                        }
                        correctStone.setView(stoneView);
                        // Each pair in winpos adds one CORRECT option stone, with its image view
                        // attached through setView.
                        statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.CORRECT, correctStone);
                    }
                }

                // questionId is updated only on a 1–50 success; every other outcome keeps the
                // previous id.
                questionId = response.get("question_id");
            } else if (result == 51) {
                // Results 51 and 99 show the deformed outer stones before moving to
                // CONFIRM_DEFORMED_EXTERNAL_STONE. Result 52, which includes aborted successes,
                // moves to the same state without showing them.
                final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                        context.getString(R.string.ServerError_PandaTeacherJudgementResult51),
                        context.getString(R.string.ServerError_ButtonValue_Ok));
                // Every dialog built in this method is added to mDialogHolder before show() is
                // called.
                mDialogHolder.addDialog(serverErrorDialog);
                serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                    @Override
                    public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                        dialog.dismiss();

                        if (tipsView.isShowing()) {
                            tipsView.dismiss();
                        }

                        showDeformedOuterStones();
                        updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
                    }

                    @Override
                    public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                        // Cancel runs the same path as OK, so every way of leaving the dialog ends
                        // in the same state.
                        ServerErrorSelectPositive(dialog);
                    }
                });
                serverErrorDialog.show();
            } else if (result == 52) {
                final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                        context.getString(R.string.ServerError_PandaTeacherJudgementResult52),
                        context.getString(R.string.ServerError_ButtonValue_Ok));
                mDialogHolder.addDialog(serverErrorDialog);
                serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                    @Override
                    public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                        dialog.dismiss();

                        if (tipsView.isShowing()) {
                            tipsView.dismiss();
                        }

                        updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
                    }

                    @Override
                    public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                        ServerErrorSelectPositive(dialog);
                    }
                });
                serverErrorDialog.show();
            } else if (result == 99) { // server error
                final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                        context.getString(R.string.ServerError_PandaTeacherJudgementResult99),
                        context.getString(R.string.ServerError_ButtonValue_Ok));
                mDialogHolder.addDialog(serverErrorDialog);
                serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                    @Override
                    public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                        dialog.dismiss();

                        if (tipsView.isShowing()) {
                            tipsView.dismiss();
                        }

                        showDeformedOuterStones();
                        updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
                    }

                    @Override
                    public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                        ServerErrorSelectPositive(dialog);
                    }
                });
                serverErrorDialog.show();
            }
        } else if (retcode == 1) { // 更新期間終了
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PremiumPeriodEnded),
                    context.getString(R.string.ServerError_ButtonValue_PurchasePremium),
                    context.getString(R.string.ServerError_ButtonValue_ReturnTop));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    // The dialog is dismissed before navigating, in both branches of this case.
                    dialog.dismiss();

                    // 購入画面へ
                    AppUtils.nextIntent((Activity)context, PurchaseActivity.class, true);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    // トップ画面に戻る
                    AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 2) { // It is not in a question determination process.
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_NotInJudgmentOfQuestion),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    showDeformedOuterStones();
                    updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 11) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError11),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 12) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError12),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 13) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError13),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 21) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError21),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 22) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError22),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 31) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError31),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 32) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError32),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 33) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError33),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 51) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError51),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 52) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError52),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 53) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError53),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.INPUT_QUESTION);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 54) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError54),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.INPUT_QUESTION);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 55) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError55),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    updatePandaState(PandaTeacherState.INPUT_QUESTION);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 99) { // server side system error
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError99_1),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    // 問題を変えて再度回答
                    updatePandaState(PandaTeacherState.INPUT_QUESTION);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 81) { // tsumego processes is not working
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_TsumegoProcessNotRunningError),
                    context.getString(R.string.ServerError_ButtonValue_ReturnTop));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();
                    // トップ画面へ戻る
                    AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 82) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode),
                    context.getString(R.string.ServerError_ButtonValue_ReturnTop));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();
                    // トップ画面へ戻る
                    AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 83) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode),
                    context.getString(R.string.ServerError_ButtonValue_ReturnTop));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();
                    // トップ画面へ戻る
                    AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode < 0) { // HTTP error
            AppUtils.createServerErrorDialog(context, request, retcode, errcode, false, false, false, mDialogHolder);
        } else {
            AppUtils.createServerErrorDialog(context, request, retcode, errcode, false, false, false, mDialogHolder);
        }
    }
}
