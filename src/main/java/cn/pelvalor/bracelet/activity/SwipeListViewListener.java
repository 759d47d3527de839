package cn.pelvalor.bracelet.activity;

/**
 * Callbacks for swipe, choice and dismiss events on list rows. Positions are adapter positions.
 * onDismiss receives positions in descending order, so removing them in array order keeps the
 * remaining indices valid.
 */
public interface SwipeListViewListener {

	/**
	 * 已为最后一个项目
	 */
	void onLastListItem();

	/**
	 * 已为第一个项目
	 */
	void onFirstListItem();

	/**
	 * 已启动表视图项目的右/左滑动
	 * 
	 * @param position 相应项目的位置
	 * @param action 将执行的动作
	 * @param right 操作是否右/左方向
	 */
	void onStartOpen(int position, int action, boolean right);

	/**
	 * 一个关闭项目的滑动已经开始
	 * 
	 * @param position 相应项目的位置
	 * @param right 右为真
	 */
	void onStartClose(int position, boolean right);

	/**
	 * 打开一些项目
	 * 
	 * @param position 相应项目的位置
	 * @param toRight 向右是真
	 */
	void onOpened(int position, boolean toRight);

	/**
	 * 点击项目的前视图
	 * 
	 * @param position 相应项目的位置
	 */
	void onClickFrontView(int position);


	/**
	 * The back view of the item at position was clicked.
	 */
	void onClickBackView(int position);

	/**
	 * 一些项目是闭用的
	 * 
	 * @param position 相应项目的位置
	 * @param fromRight 上一次打开为右
	 */
	void onClosed(int position, boolean fromRight);

	/**
	 * 当移动滑动条
	 * 
	 * @param position 相应项目的位置
	 */
	void onMove(int position, float x);

	/**
	 * 滑动列表已更改
	 */
	void onListChanged();

	/**
	 * 在用户检查与列表项的交互后，设置更改
	 * 
	 */
	void onChoiceChanged(int position, boolean selected);

	/**
	 * 在选择开始之后
	 * 
	 */
	void onChoiceStarted();

	/**
	 * 该方法是在用户选择项目进行交互后
	 * 
	 */
	void onChoiceEnded();

	/**
	 * 更改指定项目的滑动模式
	 * 
	 */
	int onChangeSwipeMode(int position);

	/**
	 * @param reverseSortedPositions 降序项目
	 */
	void onDismiss(int[] reverseSortedPositions);

}
