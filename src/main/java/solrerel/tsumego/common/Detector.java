/*
 * Implements Go capture rules over the board held by BaseStatusManager: checking whether a move is
 * legal (suicide and ko), capturing dead groups after a stone is placed, and collecting a
 * connected chain. A flood fill over checkBoard decides whether a group has no empty neighbour,
 * and a second fill over checkPrisonerBoard flags the stones of captured groups as removed.
 * Placing a stone records a KoInfo when exactly one stone is captured, and checkLegal reads that
 * record on the next turn. The turn counter must therefore advance between detectFromSetStone and
 * the next checkLegal.
 */
package solrerel.tsumego.common;

import java.util.ArrayList;

import jp.co.pelbetor.android.common.DebugLog;

public class Detector {
	/**
	 * Visited marks for one detectSurround or selectStoneChain flood fill; stale marks make cells
	 * look already seen, so each search must start after clearCheckBoard.
	 */
	private boolean checkBoard[][];
	/**
	 * Marks stones already counted by removeStone; it is kept across the four neighbour checks of
	 * one placement, so a group touching the new stone on two sides is counted once.
	 */
	private boolean checkPrisonerBoard[][];
	private BaseStatusManager statusManager;

	public Detector(BaseStatusManager statusManager) {
		this.statusManager = statusManager;
		// Both grids are sized once here from the board dimensions and indexed [row][col].
		checkBoard = new boolean[this.statusManager.getBoardRow()][this.statusManager.getBoardCol()];
		checkPrisonerBoard = new boolean[this.statusManager.getBoardRow()][this.statusManager.getBoardCol()];
	}

	/**
	 * Returns true only for an empty point where the move is neither suicide nor a ko retake; an
	 * occupied point returns false with no further checks.
	 */
	public boolean checkLegal(StoneState status, int row, int col) {
		boolean ret = false;
		if (statusManager.getStone(row, col).getState() == StoneState.SPACE) {
			ret = checkSuicide(status, row, col);
			if (ret == true) {
				DebugLog.v("その手は自殺手です。");
				ret = false;
			} else {
				ret = true;
			}
			// A ko recorded on the previous turn at this point blocks only the other colour: if
			// black captures one white stone at (3,5) on turn 10, white at (3,5) on turn 11 is
			// rejected while black there is not.
			if (ret == true && statusManager.getCurrentTurn() > 1) {
				for (KoInfo inf : statusManager.getKoInfos()) {
					if (inf.turn == statusManager.getCurrentTurn() - 1) {
						if (inf.col == col) {
							if (inf.row == row) {
								if (inf.state != status) {
									DebugLog.v("その手は劫です。");
									ret = false;
									break;
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Puts the stone on the board only to test it and resets the point to SPACE on every return
	 * path; returns true only if the new group has no empty neighbour and no adjacent opposing
	 * group is left without one, since capturing gives the move liberties.
	 */
	public boolean checkSuicide(StoneState status, int row, int col) {
		boolean ret = false;
		statusManager.getStone(row, col).setState(status);
		// Clearing is needed before every detectSurround because an earlier search leaves its
		// visited marks behind.
		clearCheckBoard();
		ret = detectSurround(status, row, col);
		if (ret == true) {
			StoneState target;
			if (status == StoneState.BLACK)
				target = StoneState.WHITE;
			else
				target = StoneState.BLACK;
			// The first adjacent opposing group found without liberties makes the move a capture
			// rather than suicide.
			if (col > 0) {
				if (statusManager.getStone(row, col - 1).getState() == target) {
					clearCheckBoard();
					ret = detectSurround(target, row, col - 1);
					if (ret == true) {
						statusManager.getStone(row, col).setState(
								StoneState.SPACE);
						ret = false;
						return ret;
					}
				}
			}
			if (row > 0) {
				if (statusManager.getStone(row - 1, col).getState() == target) {
					clearCheckBoard();
					ret = detectSurround(target, row - 1, col);
					if (ret == true) {
						statusManager.getStone(row, col).setState(
								StoneState.SPACE);
						ret = false;
						return ret;
					}
				}
			}
			if (col < statusManager.getBoardCol() - 1) {
				if (statusManager.getStone(row, col + 1).getState() == target) {
					clearCheckBoard();
					ret = detectSurround(target, row, col + 1);
					if (ret == true) {
						statusManager.getStone(row, col).setState(
								StoneState.SPACE);
						ret = false;
						return ret;
					}
				}
			}
			if (row < statusManager.getBoardRow() - 1) {
				if (statusManager.getStone(row + 1, col).getState() == target) {
					clearCheckBoard();
					ret = detectSurround(target, row + 1, col);
					if (ret == true) {
						statusManager.getStone(row, col).setState(
								StoneState.SPACE);
						ret = false;
						return ret;
					}
				}
			}
			statusManager.getStone(row, col).setState(StoneState.SPACE);
			return true;
		} else {
			statusManager.getStone(row, col).setState(StoneState.SPACE);
		}
		return false;
	}

	public void clearCheckBoard() {
		for (int i = 0; i < statusManager.getBoardRow(); i++) {
			for (int j = 0; j < statusManager.getBoardCol(); j++) {
				checkBoard[i][j] = false;
			}
		}
	}

	public void clearCheckPrisonerBoard() {
		for (int i = 0; i < statusManager.getBoardRow(); i++) {
			for (int j = 0; j < statusManager.getBoardCol(); j++) {
				checkPrisonerBoard[i][j] = false;
			}
		}
	}

	/**
	 * Expects a stone already placed at (row,col); flags dead adjacent opposing groups as removed,
	 * returns how many stones they hold, and records a ko when the capture fits one.
	 */
	public int detectFromSetStone(int row, int col) {
		// A ko can only arise when the new stone has no same-coloured neighbour, that is, when it
		// stands alone.
		boolean koCharged = true;
		int west, south, east, north;
		if (col > 0) {
			if (statusManager.getStone(row, col - 1).getState() == statusManager
					.getStone(row, col).getState()) {
				koCharged = false;
			}
		}
		if (row > 0) {
			if (statusManager.getStone(row - 1, col).getState() == statusManager
					.getStone(row, col).getState()) {
				koCharged = false;
			}
		}
		if (col < statusManager.getBoardCol() - 1) {
			if (statusManager.getStone(row, col + 1).getState() == statusManager
					.getStone(row, col).getState()) {
				koCharged = false;
			}
		}
		if (row < statusManager.getBoardRow() - 1) {
			if (statusManager.getStone(row + 1, col).getState() == statusManager
					.getStone(row, col).getState()) {
				koCharged = false;
			}
		}
		west = 0;
		south = 0;
		east = 0;
		north = 0;
		if (col > 0) {
			west = detectDead(statusManager.getStone(row, col).getState(), row,
					col - 1);
		}
		if (row > 0) {
			north = detectDead(statusManager.getStone(row, col).getState(),
					row - 1, col);
		}
		if (col < statusManager.getBoardCol() - 1) {
			east = detectDead(statusManager.getStone(row, col).getState(), row,
					col + 1);
		}
		if (row < statusManager.getBoardRow() - 1) {
			south = detectDead(statusManager.getStone(row, col).getState(),
					row + 1, col);
		}
		// Reset only after all four directions, so stones counted through one neighbour are not
		// counted again through another side.
		clearCheckPrisonerBoard();
		int prisonerCount = west + east + south + north;
		// One captured stone taken by a lone new stone records the captured point as forbidden;
		// when the sum is 1 only one direction can be 1, so the order of the if-chain does not
		// matter.
		if (koCharged && prisonerCount == 1) {
			KoInfo inf = new KoInfo();
			inf.turn = statusManager.getCurrentTurn();
			inf.state = statusManager.getStone(row, col).getState();
			if (east == 1) {
				inf.col = col + 1;
				inf.row = row;
			} else if (south == 1) {
				inf.col = col;
				inf.row = row + 1;
			} else if (west == 1) {
				inf.col = col - 1;
				inf.row = row;
			} else if (north == 1) {
				inf.col = col;
				inf.row = row - 1;
			}
			statusManager.getKoInfos().add(inf);
		}
		return prisonerCount;
	}

	/**
	 * Returns every stone orthogonally connected to (row,col) that has the same state, with the
	 * starting stone first.
	 */
	public ArrayList<StoneInfo> detectFromSelectStone(int row, int col) {
		clearCheckBoard();
		return selectStoneChain(row, col);
	}

	/**
	 * Only a cell holding the opposite colour of status is tested; if its group has no liberties,
	 * its stones are flagged removed and counted, otherwise the result is 0.
	 */
	public int detectDead(StoneState status, int row, int col) {
		if (statusManager.getStone(row, col).getState() != status
				&& statusManager.getStone(row, col).getState() != StoneState.SPACE) {
			clearCheckBoard();
			if (detectSurround(statusManager.getStone(row, col).getState(), row,
					col)) {
				return removeStone(statusManager.getStone(row, col).getState(),
						row, col, 0);
			}
		}
		return 0;
	}

	/**
	 * Stones are only flagged through setRemove and keep their state, so later detectSurround
	 * calls during the same placement still see them as occupied.
	 */
	private int removeStone(StoneState status, int row, int col, int count) {
		if (statusManager.getStone(row, col).getState() == status
				&& checkPrisonerBoard[row][col] == false) {
			count += 1;
			checkPrisonerBoard[row][col] = true;
			statusManager.getStone(row, col).setRemove(true);
			if (col > 0) {
				if (statusManager.getStone(row, col - 1).isRemove() == false) {
					count = removeStone(status, row, col - 1, count);
				}
			}
			if (row > 0) {
				if (statusManager.getStone(row - 1, col).isRemove() == false) {
					count = removeStone(status, row - 1, col, count);
				}
			}
			if (col < statusManager.getBoardCol() - 1) {
				if (statusManager.getStone(row, col + 1).isRemove() == false) {
					count = removeStone(status, row, col + 1, count);
				}
			}
			if (row < statusManager.getBoardRow() - 1) {
				if (statusManager.getStone(row + 1, col).isRemove() == false) {
					count = removeStone(status, row + 1, col, count);
				}
			}
		}
		return count;
	}

	/**
	 * Returns true when the group of status containing (row,col) touches no SPACE; cells of
	 * another state and cells already visited count as closed, and the first empty point found
	 * stops the search with false.
	 */
	private boolean detectSurround(StoneState status, int row, int col) {
		boolean ret = true;
		boolean flag = false;
		if (checkBoard[row][col] == false) {
			checkBoard[row][col] = true;
			if (statusManager.getStone(row, col).getState() == StoneState.SPACE) {
				return false;
			}
			if (statusManager.getStone(row, col).getState() == status) {
				if (col > 0) {
					ret = detectSurround(status, row, col - 1);
					if (ret == false) {
						return false;
					} else {
						flag = true;
					}
				}
				if (row > 0) {
					ret = detectSurround(status, row - 1, col);
					if (ret == false) {
						return false;
					} else {
						flag = true;
					}
				}
				if (col < statusManager.getBoardCol() - 1) {
					ret = detectSurround(status, row, col + 1);
					if (ret == false) {
						return false;
					} else {
						flag = true;
					}
				}
				if (row < statusManager.getBoardRow() - 1) {
					ret = detectSurround(status, row + 1, col);
					if (ret == false) {
						return false;
					} else {
						flag = true;
					}
				}
				// flag stays false only when no neighbour is in bounds, and such a lone cell
				// counts as not surrounded.
				if (flag == false) {
					return false;
				}
			}
		}
		return ret;
	}

	private ArrayList<StoneInfo> selectStoneChain(int row, int col) {
		// A visited cell yields null, which callers skip, so each stone appears once in the
		// combined list.
		if (checkBoard[row][col] == true) {
			return null;
		}
		checkBoard[row][col] = true;
		StoneInfo stone = statusManager.getStone(row, col);
		ArrayList<StoneInfo> chainList = new ArrayList<StoneInfo>();
		chainList.add(stone);
		StoneInfo detectStone;
		ArrayList<StoneInfo> detectStoneList;
		// Matching uses the starting cell's state, so starting on an empty point gathers the
		// connected empty region.
		StoneState status = stone.getState();

		if (col > 0) {
			detectStone = statusManager.getStone(row, col - 1);
			if (detectStone.getState() == status) {
				detectStoneList = selectStoneChain(detectStone.getRow(),
						detectStone.getCol());
				if (detectStoneList != null) {
					chainList.addAll(detectStoneList);
				}
			}
		}
		if (row > 0) {
			detectStone = statusManager.getStone(row - 1, col);
			if (detectStone.getState() == status) {
				detectStoneList = selectStoneChain(detectStone.getRow(),
						detectStone.getCol());
				if (detectStoneList != null) {
					chainList.addAll(detectStoneList);
				}
			}
		}
		if (col < statusManager.getBoardCol() - 1) {
			detectStone = statusManager.getStone(row, col + 1);
			if (detectStone.getState() == status) {
				detectStoneList = selectStoneChain(detectStone.getRow(),
						detectStone.getCol());
				if (detectStoneList != null) {
					chainList.addAll(detectStoneList);
				}
			}
		}
		if (row < statusManager.getBoardRow() - 1) {
			detectStone = statusManager.getStone(row + 1, col);
			if (detectStone.getState() == status) {
				detectStoneList = selectStoneChain(detectStone.getRow(),
						detectStone.getCol());
				if (detectStoneList != null) {
					chainList.addAll(detectStoneList);
				}
			}
		}
		return chainList;

	}
}
