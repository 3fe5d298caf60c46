/*
 * Main screen with bottom navigation between three top-level destinations; it also acts as the
 * UpgradeView for UpgradePresenter. onCreate attaches the presenter, each onResume asks for an
 * upgrade check through updateLoginSession(true), and showUpgrade hands the result to the base
 * upgrade dialog. onDestroy detaches the presenter and cancels any pending check.
 */
package cn.ixvito.android.yyk.ui;

import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.UpgradePresenter;
import cn.ixvito.android.yyk.presenter.UpgradeView;
import cn.ixvito.android.yyk.remote.response.UpgradeResult;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends BaseActivity implements UpgradeView {
    @Override
    public boolean isAlive() {
        return !isDestroyed() && !isFinishing();
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

    @Override
    public void showUpgrade(UpgradeResult result) {
        showUpgradeDialog(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // These three destinations count as top-level, so the action bar shows no up arrow on any
        // of them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_examination, R.id.navigation_home, R.id.navigation_info)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // Attached after the views are set up so that upgrade results can reach showUpgrade.
        PresenterRegistry.get(UpgradePresenter.class).attach(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is detached and its pending check cancelled, so no upgrade result arrives
        // after destruction.
        PresenterRegistry.get(UpgradePresenter.class).detach(this);
        PresenterRegistry.get(UpgradePresenter.class).cancelCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after the base onResume, so the permission request is made before the upgrade check
        // starts.
        updateLoginSession(true);
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }
}
